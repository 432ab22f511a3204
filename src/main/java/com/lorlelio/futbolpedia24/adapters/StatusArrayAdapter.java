/*
 * Renders Status posts as rows showing the author's picture and name, a relative post date, the
 * text, and a line naming tagged users and teams. A row is inflated from status_row only when no
 * recycled view arrives, and its child views are cached in a ViewHolder held in the row's tag.
 * Every field is rewritten on each call, with blanks for a missing date, author or tag list, so a
 * recycled row carries nothing over from its earlier item.
 */
package com.lorlelio.futbolpedia24.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.Status;
import com.lorlelio.futbolpedia24.data.Team;
import com.lorlelio.futbolpedia24.data.User;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class StatusArrayAdapter extends ArrayAdapter<Status> {
    /**
     * Caches the five child views looked up once per inflated row, so later rebinds reuse them.
     */
    private class ViewHolder {
        public ImageView pictureView;
        public TextView authorView;
        public TextView dateView;
        public TextView textView;
        public TextView tagsView;
    }

    public StatusArrayAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater layout_inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layout_inflater.inflate(R.layout.status_row, parent, false);

            holder = new ViewHolder();
            holder.pictureView = (ImageView)convertView.findViewById(R.id.pictureView);
            holder.authorView = (TextView)convertView.findViewById(R.id.authorView);
            holder.dateView = (TextView)convertView.findViewById(R.id.dateView);
            holder.textView = (TextView)convertView.findViewById(R.id.textView);
            holder.tagsView = (TextView)convertView.findViewById(R.id.tagsView);
            // A recycled convertView gives this holder back through getTag in the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Status status = getItem(position);

        Date created_on = status.getCreatedOn();
        if (created_on != null) {
            // The false argument yields a span without a preposition, for example "2 hours ago"; a
            // null date blanks the field below.
            String relative_date = DateUtils.getRelativeTimeSpanString(this.getContext(), created_on.getTime(), false).toString();
            holder.dateView.setText(relative_date);
        } else {
            holder.dateView.setText("");
        }

        holder.textView.setText(status.getText());

        // Immagine utente autore
        holder.pictureView.setImageDrawable(null);
        User author = status.getAuthor();

        // Without an author the name is blanked, so a recycled row drops the earlier author's
        // name; the picture was cleared above.
        if (author != null) {
            holder.authorView.setText(status.getAuthor().getFullName());

            // The thumbnail loads as a circle with profile_pic as its placeholder, into the view
            // that was cleared above.
            ImageLoader.getInstance().displayImage(author.getThumbnail(), holder.pictureView, ImageLoaderUtils.newCircleImageOptionsBuilder(R.drawable.profile_pic).build());
        } else {
            holder.authorView.setText("");
        }

        // Both lists are read with size() below, so getTaggedUsers and getTaggedTeams have to
        // return lists, empty when nothing is tagged.
        ArrayList<User> tagged_users = status.getTaggedUsers();
        ArrayList<Team> tagged_teams = status.getTaggedTeams();

        if (tagged_users.size() > 0 || tagged_teams.size() > 0) {
            StringBuilder tagsBuilder = new StringBuilder();

            // The line starts with the status_with string and a space, followed by the names.
            tagsBuilder.append(getContext().getString(R.string.status_with)).append(" ");

            // One flag spans both loops, so a comma with no space separates every pair of names,
            // users first and teams after; users A and B with team T give "<status_with> A,B,T".
            Boolean first = true;
            for (User user : tagged_users) {
                if (first) {
                    first = false;
                } else {
                    tagsBuilder.append(",");
                }
                tagsBuilder.append(user.getFullName());
            }
            for (Team team : tagged_teams) {
                if (first) {
                    first = false;
                } else {
                    tagsBuilder.append(",");
                }
                tagsBuilder.append(team.getName());
            }

            holder.tagsView.setText(tagsBuilder.toString());
        } else {
            // With no tags the text is blanked, so a recycled row loses the previous post's tag
            // line.
            holder.tagsView.setText("");
        }

        return convertView;
    }

}
