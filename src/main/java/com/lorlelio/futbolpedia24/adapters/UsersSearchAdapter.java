/*
 * Lists User search results with two row layouts, one for agents and one for everyone else, and
 * filters them by name. getViewTypeCount and getItemViewType declare the two view types, so the
 * list only hands a recycled row back to a position of the same type, and getView depends on that
 * when it reuses a holder. setUnfilteredItems stores a master list and adds it to the displayed
 * list. The Filter matches a query against first or last names in that master list and then swaps
 * the displayed contents.
 */
package com.lorlelio.futbolpedia24.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class UsersSearchAdapter extends ArrayAdapter<User> {
    /**
     * Master list that the filter searches; the list ArrayAdapter displays is rebuilt from it on
     * each pass.
     */
    private ArrayList<User> unfiltered_items;

    /**
     * The same three id lookups serve both layouts, so row_addetto and row_giocatore each need
     * row_title, row_squadra and row_icon.
     */
    private class ViewHolder {
        TextView playerName;
        TextView teamName;
        ImageView playerAvatar;
    }

    public UsersSearchAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        User player = getItem(position);
        // The layout is chosen when a row is first inflated; a recycled view comes from a row of
        // the same view type, so it already has the right layout.
        if (convertView == null) {

            // Gli agenti usano un layout di riga dedicato
            if (player.getType() == User.USER_TYPE_AGENT) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_addetto, parent, false);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_giocatore, parent, false);
            }

            holder = new ViewHolder();
            holder.playerName = (TextView)convertView.findViewById(R.id.row_title);
            holder.teamName = (TextView)convertView.findViewById(R.id.row_squadra);
            holder.playerAvatar = (ImageView)convertView.findViewById(R.id.row_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The shown name is the first and last name joined by a single space.
        holder.playerName.setText(player.getFirstName() + " " + player.getLastName());
        holder.teamName.setText(player.getTeamName());
        // Clearing the avatar first keeps a recycled row from showing the previous user's picture
        // while the new one loads.
        holder.playerAvatar.setImageDrawable(null);

        ImageLoader.getInstance().displayImage(player.getThumbnail(), holder.playerAvatar, ImageLoaderUtils.newCircleImageOptionsBuilder(R.drawable.profile_pic).build());

        return convertView;
    }

    /**
     * Has to equal the number of distinct values getItemViewType returns, which are 0 and 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Agents map to type 1 and every other user to type 0, which matches the layout choice in
        // getView.
        return getItem(position).getType() == User.USER_TYPE_AGENT ? 1 : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                if (charSequence != null && charSequence.length() > 0) {
                    // Query and names are lowercased with Locale.US, so matching ignores case;
                    // "ross" matches the last name "Rossi".
                    String search_string = charSequence.toString().toLowerCase(Locale.US);

                    ArrayList<User> matching_items = new ArrayList<User>();
                    for (User user : unfiltered_items) {
                        // The else-if adds a user only once, even when both the first and the last
                        // name contain the query.
                        if (user.getFirstName().toLowerCase(Locale.US).contains(search_string)) {
                            matching_items.add(user);
                        } else if (user.getLastName().toLowerCase(Locale.US).contains(search_string)) {
                            matching_items.add(user);
                        }
                    }

                    filterResults.values = matching_items;
                    filterResults.count = matching_items.size();
                } else {
                    // A null or empty query restores the full master list.
                    filterResults.values = unfiltered_items;
                    filterResults.count = unfiltered_items.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charsequence, FilterResults filterResults) {
                clear();

                // Items are added only when there are matches; an empty result leaves the list
                // cleared and invalidates it.
                if (filterResults != null && filterResults.count > 0) {
                    addAll((ArrayList<User>)filterResults.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public ArrayList<User> getUnfilteredItems() {
        return unfiltered_items;
    }

    /**
     * Stores the caller's list object itself and appends it to the displayed items without
     * clearing them first.
     */
    public void setUnfilteredItems(ArrayList<User> unfiltered_items) {
        this.unfiltered_items = unfiltered_items;
        addAll(this.unfiltered_items);
        notifyDataSetChanged();
    }

}
