/*
 * Finds and holds the views of the app_store_qr layout, whose root is a LinearLayout; each view is
 * required. inflate builds the layout and hands it to bind. bind looks up the three children in
 * turn and builds the binding only when all are found.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import zalbevik.android.gradehelper.R;

/** Binds app_store_qr: the QR image in a card inside an outlined card. */
public final class AppStoreQrBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView strokeCard;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final ImageView qrImage;

  private AppStoreQrBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView strokeCard,
      @NonNull MaterialCardView card, @NonNull ImageView qrImage) {
    this.rootView = rootView;
    this.strokeCard = strokeCard;
    this.card = card;
    this.qrImage = qrImage;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppStoreQrBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break out of this block leaves id naming the view that
    // was not found, e.g. R.id.card when the inner card is absent.
    missingId: {
      id = R.id.stroke_card;
      MaterialCardView strokeCard = ViewBindings.findChildViewById(rootView, id);
      if (strokeCard == null) {
        break missingId;
      }

      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.qr_image;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new AppStoreQrBinding((LinearLayout) rootView, strokeCard, card, qrImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static AppStoreQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than the parent, while the parent
    // still supplies layout params; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.app_store_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
