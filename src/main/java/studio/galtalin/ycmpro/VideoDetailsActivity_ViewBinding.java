/*
 * Binds VideoDetailsActivity's five @BindView fields to views under the given root and clears them
 * again in unbind.
 */
package studio.galtalin.ycmpro;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class VideoDetailsActivity_ViewBinding implements Unbinder {
  private VideoDetailsActivity target;

  /**
   * findRequiredViewAsType throws when a view is missing or has another type, naming the field in
   * its message, so a layout without these ids fails at bind time.
   */
  public VideoDetailsActivity_ViewBinding(VideoDetailsActivity target, View source) {
    this.target = target;

    target.pbLoadingComments = Utils.findRequiredViewAsType(source, R.id.pbLoadingComments, "field 'pbLoadingComments'", ProgressBar.class);
    target.rcvComment = Utils.findRequiredViewAsType(source, R.id.rcvComment, "field 'rcvComment'", RecyclerView.class);
    target.lnrCommentContainer = Utils.findRequiredViewAsType(source, R.id.lnrCommentContainer, "field 'lnrCommentContainer'", LinearLayout.class);
    target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.tvCommentCount, "field 'tvCommentCount'", TextView.class);
    target.pbLoadMore = Utils.findRequiredViewAsType(source, R.id.pbLoadMore, "field 'pbLoadMore'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    VideoDetailsActivity target = this.target;
    // target is cleared first, so unbind works once and a second call throws; afterwards the
    // activity's bound fields are null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pbLoadingComments = null;
    target.rcvComment = null;
    target.lnrCommentContainer = null;
    target.tvCommentCount = null;
    target.pbLoadMore = null;
  }
}
