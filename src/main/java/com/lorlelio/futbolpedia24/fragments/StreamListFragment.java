/*
 * Shows a list of statuses fetched from one of three stream endpoints. The stream type and profile
 * id come either from XML attributes in onInflate or from the setters. onCreateView builds the
 * list and one adapter that is kept across reloads, and tapping an item opens StatusActivity with
 * that Status. onActivityCreated registers a local broadcast receiver for status deletions and
 * then loads; each deletion broadcast reloads the list, and onDestroy unregisters the receiver.
 * loadStream requests the first page with up to 99 items, refills the adapter on success and keeps
 * the previous items on failure.
 */
package com.lorlelio.futbolpedia24.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.activities.StatusActivity;
import com.lorlelio.futbolpedia24.adapters.StatusArrayAdapter;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.Status;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamListFragment extends Fragment
{
    /**
     * Select the endpoint in loadStream; any value that is not one of these three falls back to
     * the user stream.
     */
    public static final int STREAM_USER = 0;
    public static final int STREAM_TEAM = 1;
    public static final int STREAM_HOME = 2;

    private View loaderView;
    private View noresultView;
    private ListView listView;
    private StatusArrayAdapter adapter;

    private int profile_id = 0;
    private int stream_type;


    public StreamListFragment() {}

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(activity, attrs, savedInstanceState);

        // Reads the custom "stream" attribute set from the XML tag. Index 0 is the stream type and
        // index 1 is the profile id, and the array must be recycled after use.
        TypedArray streamAttrs = activity.obtainStyledAttributes(attrs, R.styleable.stream);

        // Defaults to STREAM_USER, and to profile id 0, when the attribute is absent.
        int stream_type = streamAttrs.getInt(0, STREAM_USER);
        setStreamType(stream_type);

        int profile_id = streamAttrs.getInt(1, 0);
        setProfileId(profile_id);

        streamAttrs.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_stream_list, container, false);

        loaderView = v.findViewById(R.id.loaderView);
        noresultView = v.findViewById(R.id.noresultView);
        listView = (ListView) v.findViewById(R.id.listView);

        // Created once per view; loadStream clears and refills this same instance.
        adapter = new StatusArrayAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long rowid) {

                // The item is passed through putExtra, so Status must be Serializable or
                // Parcelable to compile with an extra overload.
                Status item = (Status) adapter.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), StatusActivity.class);
                intent.putExtra(StatusActivity.EXTRA_KEY, item);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Register to receive messages
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mReceiver,
                new IntentFilter(Status.INTENT_STATUS_DELETED));

        loadStream();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * Kept as a field so that the same instance is registered in onActivityCreated and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reload status list when a status is deleted
            loadStream();
        }
    };

    public void loadStream()
    {
        HashMap<String, String> arguments = new HashMap<String, String>();
        // Only page 0 with at most 99 statuses is requested; later items are never fetched.
        arguments.put("page", "0");
        arguments.put("count", "99");
        arguments.put("id", String.valueOf(profile_id));

        // While loading, only the loader shows, even if the list already had items.
        loaderView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noresultView.setVisibility(View.GONE);

        String stream_path;
        // For example, STREAM_TEAM maps to "team_stream", while 5 or any unknown type maps to
        // "user_stream".
        switch (getStreamType())
        {
            case StreamListFragment.STREAM_TEAM:
                stream_path = "team_stream";
                break;
            case StreamListFragment.STREAM_HOME:
                stream_path = "home_stream";
                break;
            case StreamListFragment.STREAM_USER:
            default:
                stream_path = "user_stream";
                break;
        }

        // Get Stream async
        Caller call = new Caller(getActivity(), Caller.HTTP_GET, stream_path, arguments,
                new Caller.onResultListener()
                {
                    @Override
                    public void onSuccess(Object result)
                    {
                        loaderView.setVisibility(View.GONE);

                        // Assumes the stream call returns a JSON array; any other result type
                        // fails this cast.
                        JSONArray jStatuses = (JSONArray) result;

                        // Clearing first makes a reload, such as one after a deletion broadcast,
                        // replace the items instead of duplicating them.
                        adapter.clear();

                        // Populate adapter with jStatuses data
                        for (int i=0; i < jStatuses.length(); i++)
                        {
                            JSONObject jStatus = jStatuses.optJSONObject(i);
                            Status status = new Status(jStatus);
                            adapter.add(status);
                        }

                        // With zero statuses the no-result view replaces the list.
                        if (adapter.getCount() == 0)
                            noresultView.setVisibility(View.VISIBLE);
                        else
                            listView.setVisibility(View.VISIBLE);

                        adapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onFailure(CallResult result) {
                        // On failure the old list stays, or the no-result view when there is none.
                        loaderView.setVisibility(View.GONE);
                        if (adapter.getCount() == 0)
                            noresultView.setVisibility(View.VISIBLE);
                        else
                            listView.setVisibility(View.VISIBLE);
                    }
                });

        call.execute();
    }

    /*
     * GETTERS & SETTERS
     */
    public int getProfileId() {
        return profile_id;
    }

    public void setProfileId(int profile_id) {
        this.profile_id = profile_id;
    }

    /**
     * The type and id are read when loadStream runs, so changes made after the view is created
     * take effect on the next load.
     */
    public int getStreamType() {
        return stream_type;
    }

    public void setStreamType(int stream_type) {
        this.stream_type = stream_type;
    }
}
