package studio.galtalin.ycmpro;

/**
 * Implemented by fragments that handle the back press; true when it was handled.
 */
public interface Toggleable {
    boolean onBackPressed();
}
