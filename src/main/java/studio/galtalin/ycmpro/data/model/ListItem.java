package studio.galtalin.ycmpro.data.model;

public interface ListItem {

    /** The row view type. */
    int getType();
}
