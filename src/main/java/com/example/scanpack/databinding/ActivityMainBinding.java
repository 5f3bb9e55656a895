/*
 * Collects the views of the activity_main layout into one object with a typed final field per
 * widget, so callers reach each widget without doing their own lookups. Callers get an instance
 * from inflate, which inflates R.layout.activity_main and hands the root to bind, or from bind
 * directly on a view that is already inflated. bind looks up each required child id in a fixed
 * order and constructs the binding only when every lookup succeeds. Otherwise it throws an
 * exception naming the first id it could not find.
 */
package com.example.scanpack.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.scanpack.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;

/**
 * Instances only hold references. Every field is final and set once in the constructor, and
 * nothing here changes which view a field points to afterwards.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the exact view passed to bind, cast to LinearLayout. getRoot returns it as the view to
   * install as content or add to a parent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final Button buttonCapture;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final Button buttonScan;

  @NonNull
  public final ImageButton buttonSettings;

  @NonNull
  public final MaterialCardView customerCard;

  @NonNull
  public final EditText editCustomer;

  @NonNull
  public final EditText editNote;

  @NonNull
  public final EditText editProduct;

  @NonNull
  public final EditText editWaybill;

  @NonNull
  public final TextView modeExpress;

  @NonNull
  public final TextView modeOffline;

  @NonNull
  public final LinearLayout modeToggle;

  @NonNull
  public final TextView photoCounter;

  @NonNull
  public final RecyclerView photoRecycler;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final ProgressBar uploadProgressBar;

  @NonNull
  public final LinearLayout uploadProgressLayout;

  @NonNull
  public final TextView uploadProgressText;

  @NonNull
  public final MaterialCardView waybillCard;

  /**
   * The constructor is private, so bind is the only way to create an instance. Because bind passes
   * nothing on until every lookup is non-null, each public field here is non-null in any instance
   * that exists.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull BottomNavigationView bottomNav,
      @NonNull Button buttonCapture, @NonNull Button buttonSave, @NonNull Button buttonScan,
      @NonNull ImageButton buttonSettings, @NonNull MaterialCardView customerCard,
      @NonNull EditText editCustomer, @NonNull EditText editNote, @NonNull EditText editProduct,
      @NonNull EditText editWaybill, @NonNull TextView modeExpress, @NonNull TextView modeOffline,
      @NonNull LinearLayout modeToggle, @NonNull TextView photoCounter,
      @NonNull RecyclerView photoRecycler, @NonNull TextView textStatus,
      @NonNull ProgressBar uploadProgressBar, @NonNull LinearLayout uploadProgressLayout,
      @NonNull TextView uploadProgressText, @NonNull MaterialCardView waybillCard) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.buttonCapture = buttonCapture;
    this.buttonSave = buttonSave;
    this.buttonScan = buttonScan;
    this.buttonSettings = buttonSettings;
    this.customerCard = customerCard;
    this.editCustomer = editCustomer;
    this.editNote = editNote;
    this.editProduct = editProduct;
    this.editWaybill = editWaybill;
    this.modeExpress = modeExpress;
    this.modeOffline = modeOffline;
    this.modeToggle = modeToggle;
    this.photoCounter = photoCounter;
    this.photoRecycler = photoRecycler;
    this.textStatus = textStatus;
    this.uploadProgressBar = uploadProgressBar;
    this.uploadProgressLayout = uploadProgressLayout;
    this.uploadProgressText = uploadProgressText;
    this.waybillCard = waybillCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the stored root rather than looking it up again, so repeated calls give the same
    // view.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflater has no parent to build layout params for; the layout_*
    // attributes on the XML root are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false but still passes parent, so layout params suited to
    // that parent type are built. Attaching is then done by hand below, which keeps the inflated
    // layout root as the value handed to bind.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Adding the view requires a parent, so attachToParent = true with a null parent throws here
      // before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call. Each step writes id
    // before searching, so after a break id still holds the id that failed, which the code after
    // the block reports.
    missingId: {
      id = R.id.bottomNav;
      // Each lookup searches under rootView for the id and returns null when no such view exists;
      // a null result stops all further lookups.
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.buttonCapture;
      Button buttonCapture = ViewBindings.findChildViewById(rootView, id);
      if (buttonCapture == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonScan;
      Button buttonScan = ViewBindings.findChildViewById(rootView, id);
      if (buttonScan == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      ImageButton buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.customerCard;
      MaterialCardView customerCard = ViewBindings.findChildViewById(rootView, id);
      if (customerCard == null) {
        break missingId;
      }

      id = R.id.editCustomer;
      EditText editCustomer = ViewBindings.findChildViewById(rootView, id);
      if (editCustomer == null) {
        break missingId;
      }

      id = R.id.editNote;
      EditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      id = R.id.editProduct;
      EditText editProduct = ViewBindings.findChildViewById(rootView, id);
      if (editProduct == null) {
        break missingId;
      }

      id = R.id.editWaybill;
      EditText editWaybill = ViewBindings.findChildViewById(rootView, id);
      if (editWaybill == null) {
        break missingId;
      }

      id = R.id.modeExpress;
      TextView modeExpress = ViewBindings.findChildViewById(rootView, id);
      if (modeExpress == null) {
        break missingId;
      }

      id = R.id.modeOffline;
      TextView modeOffline = ViewBindings.findChildViewById(rootView, id);
      if (modeOffline == null) {
        break missingId;
      }

      id = R.id.modeToggle;
      LinearLayout modeToggle = ViewBindings.findChildViewById(rootView, id);
      if (modeToggle == null) {
        break missingId;
      }

      id = R.id.photoCounter;
      TextView photoCounter = ViewBindings.findChildViewById(rootView, id);
      if (photoCounter == null) {
        break missingId;
      }

      id = R.id.photoRecycler;
      RecyclerView photoRecycler = ViewBindings.findChildViewById(rootView, id);
      if (photoRecycler == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.uploadProgressBar;
      ProgressBar uploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBar == null) {
        break missingId;
      }

      id = R.id.uploadProgressLayout;
      LinearLayout uploadProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressLayout == null) {
        break missingId;
      }

      id = R.id.uploadProgressText;
      TextView uploadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressText == null) {
        break missingId;
      }

      id = R.id.waybillCard;
      MaterialCardView waybillCard = ViewBindings.findChildViewById(rootView, id);
      if (waybillCard == null) {
        break missingId;
      }

      // The null checks above cover only the children. The cast of rootView itself fails with
      // ClassCastException if the layout root is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, buttonCapture, buttonSave,
          buttonScan, buttonSettings, customerCard, editCustomer, editNote, editProduct,
          editWaybill, modeExpress, modeOffline, modeToggle, photoCounter, photoRecycler,
          textStatus, uploadProgressBar, uploadProgressLayout, uploadProgressText, waybillCard);
    }
    // Turns the numeric id into its full resource name for the message. For example, if editNote
    // is absent, id still holds R.id.editNote and the name reads like
    // com.example.scanpack:id/editNote.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning a partly filled binding, means a layout without one of
    // these views fails at bind time, not later when a caller touches a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
