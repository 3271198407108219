/*
 * Feeds an expandable list in which each group is a category title and each child is a checkbox
 * for one Entity, taken from the list of lists at the same group index. Group views show the title
 * in bold. Child views bind a recycled checkbox to the entity at their position through the
 * checkbox tag. A click updates that entity, stores its state in the shared preferences under the
 * entity id as a string, then passes the entity to the shared handler's check or uncheck method.
 * The category list and the entity lists must stay aligned by index.
 */
package com.star.compact;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private Activity context;
    private List<String> categoryList;
    private List<List<Entity>> categorizedEntityList;
    private SharedPreferences userPreferences;
    /**
     * Static, so one handler instance is shared by every adapter of this class.
     */
    private static MainActivity.UserPreferenceHandler userPreferenceHandler = new MainActivity.UserPreferenceHandler();

    CustomExpandableListAdapter(Activity context, List<String> expandableListTitle,
                                       List<List<Entity>> expandableListDetail, SharedPreferences userPreferences) {
        this.context = context;
        this.categoryList = expandableListTitle;
        this.categorizedEntityList = expandableListDetail;
        this.userPreferences = userPreferences;
    }

    private class ViewHolder {
        private CheckBox cb;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {

        // Returns null instead of throwing when the group index is past the outer list, the
        // group's list is null, or the child index is past that group's size; with two groups,
        // getChild(2, 0) gives null.
        if (categorizedEntityList != null
                && categorizedEntityList.size() > listPosition
                && categorizedEntityList.get(listPosition) != null
                && categorizedEntityList.get(listPosition).size() > expandedListPosition) {

            return categorizedEntityList.get(listPosition)
                    .get(expandedListPosition);
        }

        return null;
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // The id is only the position within the group, so children at the same position in
        // different groups share an id; hasStableIds accordingly returns false.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a freshly inflated view gets a holder and a click listener; recycled views reuse
        // both, so the listener reads the entity from the checkbox tag at click time instead of
        // capturing a position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_check_box, null);

            final ViewHolder childHolder = new ViewHolder();
            childHolder.cb = convertView.findViewById(R.id.entity_check);

            childHolder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled when onClick runs, so this is the new
                    // state.
                    boolean isChecked = ((CheckBox)v).isChecked();
                    childHolder.cb.jumpDrawablesToCurrentState();
                    Entity item = (Entity) childHolder.cb.getTag();
                    item.setEnabled(isChecked);
                    // Persist the choice under the entity id and notify the handler
                    SharedPreferences.Editor userPreferenceEditor = userPreferences.edit();
                    // The key is the decimal id, so id 7 is stored as "7"; apply writes in the
                    // background.
                    userPreferenceEditor.putBoolean(Integer.toString(item.getId()), isChecked);
                    userPreferenceEditor.apply();
                    if (isChecked) {
                        userPreferenceHandler.onCheck(context, item);
                    } else {
                        userPreferenceHandler.onUnCheck(context, item);
                    }
                }
            });

            convertView.setTag(childHolder);
            childHolder.cb.setTag(categorizedEntityList.get(listPosition).get(expandedListPosition));
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Retagging points a recycled checkbox's listener at the entity now shown in this row.
            holder.cb.setTag(categorizedEntityList.get(listPosition).get(expandedListPosition));
        }

        holder = (ViewHolder) convertView.getTag();
        // setChecked does not fire the click listener, so restoring state here neither rewrites
        // preferences nor calls the handler; the jump skips the toggle animation on reused rows.
        holder.cb.setChecked(categorizedEntityList.get(listPosition).get(expandedListPosition).isEnabled());
        holder.cb.jumpDrawablesToCurrentState();
        holder.cb.setText(categorizedEntityList.get(listPosition).get(expandedListPosition).getName());
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Like getChild, this reports zero children for an out-of-range group or a null list
        // instead of throwing.
        if (categorizedEntityList != null
                && categorizedEntityList.size() > listPosition
                && categorizedEntityList.get(listPosition) != null) {
            return categorizedEntityList.get(listPosition).size();
        }

        return 0;
    }

    @Override
    public Object getGroup(int listPosition) {
        return categoryList.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return categoryList.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }
        TextView listTitleTextView = convertView.findViewById(R.id.listTitle);
        listTitleTextView.setTypeface(null, Typeface.BOLD);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Rows are not selectable; all interaction goes through the checkbox click listener.
        return false;
    }
}
