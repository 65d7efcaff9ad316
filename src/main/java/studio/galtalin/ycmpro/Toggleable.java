package studio.galtalin.ycmpro;

/**
 * Implemented by components that report an enabled state.
 */
public interface Toggleable {
    boolean isEnabled();
}
