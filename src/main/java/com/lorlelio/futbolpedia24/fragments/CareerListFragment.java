/*
 * Shows one user's career as a table with a header row and one row per career entry.
 * onActivityCreated and reload both run loadCareer, which clears the table, shows the loader and
 * sends a GET to "careers" with user_id set to profile_id. The success callback builds a Career
 * from each JSON element, and layoutTable adds a header plus one row per adapter item, then shows
 * the table or the no-result view. profile_type picks the player or agent header and row layouts,
 * so it and profile_id must be set before the first load. Each row keeps its adapter position as a
 * tag, and a tap or long press on a row goes through handleItemClick or handleItemLongClick to the
 * optional CareerListListener.
 */
package com.lorlelio.futbolpedia24.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Career;
import com.lorlelio.futbolpedia24.data.User;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CareerListFragment extends Fragment
{
    /**
     * After a load finishes, only the loader's slot changes hands: either the table or the
     * no-result view is shown, never both.
     */
    private View loaderView;
    private View noresultView;
    private TableLayout tableView;
    /**
     * Rebuilt on every load and never attached to a view; layoutTable pulls rows from it by index,
     * and the click handlers look items up by that same index.
     */
    private CareerAdapter adapter;

    /**
     * Sent as user_id; defaults to 0 when setProfileId is not called before onActivityCreated.
     */
    private int profile_id = 0;
    /**
     * Only USER_TYPE_PLAYER selects the player layouts; any other value, including the default,
     * selects the agent header and row layouts.
     */
    private int profile_type;

    /**
     * May be null, in which case row clicks are ignored.
     */
    private CareerListListener listener;

    public interface CareerListListener
    {
        void onItemClick(Career career);
        void onItemLongClick(Career career);
    }

    /**
     * Empty public constructor, which the framework needs in order to re-create the fragment.
     */
    public CareerListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_career_list, container, false);

        tableView = (TableLayout) v.findViewById(R.id.tableView);
        loaderView = v.findViewById(R.id.loaderView);
        noresultView = v.findViewById(R.id.noresultView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loading happens here rather than in onCreate because loadCareer touches the views found
        // in onCreateView.
        loadCareer();
    }

    /**
     * Re-requests and rebuilds the whole table; it needs onCreateView to have run, or tableView is
     * null.
     */
    public void reload()
    {
        loadCareer();
    }


    private void loadCareer()
    {
        // Clearing the table and replacing the adapter makes each load replace the header and rows
        // instead of adding to them.
        tableView.removeAllViews();
        adapter = new CareerAdapter(getActivity());

        HashMap<String, String> arguments = new HashMap<String, String>();
        // For example, profile_id 42 is sent as user_id "42".
        arguments.put("user_id", String.valueOf(profile_id));

        noresultView.setVisibility(View.GONE);
        tableView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);

        // Get Careers async
        Caller call = new Caller(getActivity(), Caller.HTTP_GET, "careers", arguments,
                 new Caller.onResultListener()
                {
                    @Override
                    public void onSuccess(Object result) {

                        // Assumes the careers call returns a JSON array; any other result type
                        // fails this cast.
                        JSONArray jCareers = (JSONArray) result;

                        // Populate adapter with jCareers data
                        for (int i=0; i < jCareers.length(); i++)
                        {
                            // optJSONObject yields null for an element that is not an object, and
                            // that null goes straight into the Career constructor.
                            JSONObject jCareer = jCareers.optJSONObject(i);
                            Career career = new Career(jCareer);
                            adapter.add(career);
                        }

                        // The table is filled before it becomes visible.
                        layoutTable();

                        loaderView.setVisibility(View.GONE);
                        // An empty array still gets a header from layoutTable, but the table stays
                        // hidden and the no-result view is shown instead.
                        if(adapter.getCount() > 0)
                            tableView.setVisibility(View.VISIBLE);
                        else
                            noresultView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(CallResult result)
                    {
                        // The table was cleared at the start of the load, so a failure shows the
                        // no-result view rather than stale rows.
                        loaderView.setVisibility(View.GONE);
                        noresultView.setVisibility(View.VISIBLE);
                    }
                });

        call.execute();
    }

    private void layoutTable()
    {
        FragmentActivity activity = this.getActivity();
        // getActivity returns null once the fragment is detached, for example if the response
        // arrives after leaving the screen; then no rows are added.
        if (activity != null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Uses the same profile_type test as getView, so the header columns match the row
            // layout.
            if (profile_type == User.USER_TYPE_PLAYER)
            {
                View header_view = inflater.inflate(R.layout.view_career_player_header, tableView, false);
                tableView.addView(header_view);
            }
            else
            {
                View header_view = inflater.inflate(R.layout.view_career_agent_header, tableView, false);
                tableView.addView(header_view);
            }

            // Each call inflates a fresh row, because convertView is null; row i carries tag i.
            for(int i=0; i < adapter.getCount(); i++)
               tableView.addView( adapter.getView(i, null, null) );
        }
    }

    private void handleItemClick( Integer position )
    {
        // position is the adapter index taken from the row tag, not the table child index. The
        // header is not counted, so the first data row is table child 1 with tag 0.
        Career career = adapter.getItem( position );
        if( getCareerListListener() != null )
            getCareerListListener().onItemClick( career );
    }

    private void handleItemLongClick( Integer position )
    {
        Career career = adapter.getItem( position );
        if( getCareerListListener() != null )
            getCareerListListener().onItemLongClick( career );
    }

    /*
    * GETTERS & SETTERS
    */
    public int getProfileId() {
        return profile_id;
    }

    public void setProfileId(int user_id) {
        this.profile_id = user_id;
    }


    public int getProfileType() {
        return profile_type;
    }

    public void setProfileType(int profile_type) {
        this.profile_type = profile_type;
    }


    public CareerListListener getCareerListListener() {
        return listener;
    }

    public void setCareerListListener(CareerListListener listener) {
        this.listener = listener;
    }


    /*
    * CareerAdapter
    */
    private class CareerAdapter extends ArrayAdapter<Career>
    {
        public CareerAdapter(Context context)
        {
            // The resource id 0 is never used to inflate anything, because getView inflates its
            // own row layouts.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Career career = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; layoutTable adds it to the table afterwards.
            TableRow table_row = (TableRow) inflater.inflate(
                    profile_type == User.USER_TYPE_PLAYER ? R.layout.view_career_player_row : R.layout.view_career_agent_row, null);

            TextView career_stagione = (TextView) table_row.findViewById(R.id.career_stagione);
            TextView career_squadra = (TextView) table_row.findViewById(R.id.career_squadra);
            TextView career_serie = (TextView) table_row.findViewById(R.id.career_serie);
            TextView career_presenze = (TextView) table_row.findViewById(R.id.career_presenze);
            TextView career_goal = (TextView) table_row.findViewById(R.id.career_goal);
            TextView career_role = (TextView) table_row.findViewById(R.id.career_role);

            // Season, team and series views are used without null checks, so both row layouts must
            // contain them. Attendance, goals and role are guarded below because a layout may lack
            // them.
            career_stagione.setText(career.getYear());
            career_squadra.setText( career.getTeamName() );
            career_serie.setText(career.getSerie());

            if( career_presenze != null )
                career_presenze.setText( career.getAttendance() );

            if( career_goal != null )
                career_goal.setText( career.getGoals() );

            if( career_role != null )
                career_role.setText( career.getRole() );

           /*
            * Keep a reference of the row position for the click listeners.
            */
            table_row.setTag(position);

            table_row.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Integer position = (Integer) view.getTag();
                        handleItemClick( position );
                    }
                });

            table_row.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        Integer position = (Integer) view.getTag();
                        handleItemLongClick( position );
                        // Returning true consumes the long press, so no normal click is also
                        // delivered for it.
                        return true;
                    }
                });

            return table_row;
        }
    }
}
