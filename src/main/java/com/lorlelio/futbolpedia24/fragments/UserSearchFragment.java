/*
 * Lists player or agent profiles and narrows them as the user types in a SearchView. searchType
 * picks the layout in onCreateView and is sent as search_type when loading. onActivityCreated sets
 * up the adapter, the row click that opens ProfileActivity, and this fragment as the query
 * listener, then loads profiles once with a GET to "players". Text changes filter the loaded items
 * inside the adapter without a new request, and a submit is left to the SearchView.
 */
package com.lorlelio.futbolpedia24.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.activities.ProfileActivity;
import com.lorlelio.futbolpedia24.adapters.UsersSearchAdapter;
import com.lorlelio.futbolpedia24.callers.CallResult;
import com.lorlelio.futbolpedia24.callers.Caller;
import com.lorlelio.futbolpedia24.data.User;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchFragment extends ListFragment
        implements SearchView.OnQueryTextListener
{
    private View loaderView;
    private ListView listView;
    /**
     * Created in onActivityCreated and appended to by each successful load, then handed to the
     * adapter as its unfiltered source.
     */
    private ArrayList<User> profiles;
    /**
     * Defaults to players. Set it before onCreateView to pick the layout, and before
     * onActivityCreated to affect the request.
     */
    private Integer searchType = User.USER_TYPE_PLAYER;

    private UsersSearchAdapter adapter;
    private SearchView searchView;

    public UserSearchFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // USER_TYPE_AGENT gets the agent layout; every other value gets the player layout.
        return  searchType.intValue() == User.USER_TYPE_AGENT ?
                inflater.inflate(R.layout.fragment_agent_list, container, false) :
                inflater.inflate(R.layout.fragment_player_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        adapter = new UsersSearchAdapter(getActivity());
        profiles = new ArrayList<User>();

        // Set list adapter for the ListFragment
        listView = getListView();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                User user = (User) adapter.getItemAtPosition(position);

                Intent intent = new Intent(getActivity().getBaseContext(), ProfileActivity.class);
                // The profile is passed under the key "profile" for ProfileActivity to read.
                intent.putExtra("profile", user);

                startActivity(intent);
            }
        });

        // Both layouts must contain loaderView and searchView, because either may be inflated.
        loaderView = getView().findViewById(R.id.loaderView);

        // Set OnQueryTextListener so we can react on user's interactions with the search widget
        searchView = (SearchView) getView().findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);

        loadProfiles();
    }

    public boolean onClose()
    {
        return false;
    }

    public Integer getSearchType() {
        return searchType;
    }

    public void setSearchType(Integer searchType) {
        this.searchType = searchType;
    }


    /*
    * loadProfiles()
    */
    private void loadProfiles()
    {
        loaderView.setVisibility(View.VISIBLE);

        HashMap<String, String> arguments = new HashMap<String, String>();
        // For example, a searchType of 3 is sent as search_type "3".
        arguments.put("search_type", searchType.toString());

        // Get Profiles async
        Caller call = new Caller(getActivity(), Caller.HTTP_GET, "players", arguments,
                new Caller.onResultListener()
                {
                    @Override
                    public void onSuccess(Object result)
                    {
                        loaderView.setVisibility(View.GONE);

                        JSONArray jProfiles = (JSONArray) result;

                        // Collect profiles from jProfiles data
                        for (int i=0; i < jProfiles.length(); i++)
                        {
                            JSONObject jProfile = jProfiles.optJSONObject(i);
                            User profile = new User(jProfile);
                            profiles.add(profile);
                        }

                        // The adapter receives the full list; filtering in onQueryTextChange works
                        // on these items.
                        adapter.setUnfilteredItems(profiles);
                    }

                    @Override
                    public void onFailure(CallResult result)
                    {
                        loaderView.setVisibility(View.GONE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.alert_title);
                        // An error code above ERROR_GENERIC shows the message from the call
                        // result; otherwise the generic load message is shown.
                        if (result.errorcode > CallResult.ERROR_GENERIC)
                            builder.setMessage(result.message);
                        else
                            builder.setMessage(R.string.alert_message_load);
                        builder.show();
                    }
                });

        call.execute();
    }

    /*
    *   SearchView.OnQueryTextListener
    *   onQueryTextChange
    */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        // An empty query resets the filter to show every profile and clears any text filter on the
        // list; returning true marks the change as handled.
        if(TextUtils.isEmpty(newText))
        {
            adapter.getFilter().filter("");
            listView.clearTextFilter();
        }
        else
        {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    /*
    *   SearchView.OnQueryTextListener
    *   onQueryTextSubmit
    */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves the submit to the SearchView's default handling; results already
        // update while typing.
        return false;
    }

}
