package studio.galtalin.ycmpro.model.entity;

/**
 * A channel as the channel list holds it.
 */
public interface Channel {

    String getId();

    /** True for a channel the API no longer returns. */
    boolean isError();
}
