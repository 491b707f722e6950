/*
 * Holds one contact group for the picker list: its id, display title, summary text, member count
 * and whether the user has picked it. It is a plain mutable bean, filled by
 * GroupPickerView.getGroups and flipped by toggleGroupSelection.
 */
package app.groups;

public class Group {

    private String groupId;
    private String title;
    private String summary;
    /**
     * Flipped on each tap; the adapter reads it to show or hide the check mark.
     */
    private boolean selected;
    private int memberCount;

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
