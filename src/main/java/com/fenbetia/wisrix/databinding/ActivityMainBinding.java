/*
 * Inflates the main screen layout and holds typed references to its twelve child views that have
 * ids, such as the omnibox, the toolbar buttons, the progress bar, the tab switcher and the web
 * container. Both inflate overloads end in bind. bind looks each view up by id in a fixed order.
 * If every lookup succeeds, it builds the binding around the root, which is cast to LinearLayout.
 * Otherwise it throws, naming the first view it could not find.
 */
package com.fenbetia.wisrix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetia.wisrix.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, while the child views are public final
     * fields.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView btnMenu;
    @NonNull public final TextView btnReload;
    @NonNull public final TextView btnTabs;
    @NonNull public final EditText omnibox;
    @NonNull public final LinearLayout omniboxWrap;
    @NonNull public final ProgressBar progress;
    @NonNull public final TextView security;
    @NonNull public final TextView switcherDone;
    @NonNull public final TextView switcherNew;
    @NonNull public final LinearLayout tabList;
    @NonNull public final LinearLayout tabSwitcher;
    @NonNull public final FrameLayout webContainer;

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView btnMenu,
            @NonNull TextView btnReload, @NonNull TextView btnTabs, @NonNull EditText omnibox,
            @NonNull LinearLayout omniboxWrap, @NonNull ProgressBar progress,
            @NonNull TextView security, @NonNull TextView switcherDone,
            @NonNull TextView switcherNew, @NonNull LinearLayout tabList,
            @NonNull LinearLayout tabSwitcher, @NonNull FrameLayout webContainer) {
        this.rootView = rootView;
        this.btnMenu = btnMenu;
        this.btnReload = btnReload;
        this.btnTabs = btnTabs;
        this.omnibox = omnibox;
        this.omniboxWrap = omniboxWrap;
        this.progress = progress;
        this.security = security;
        this.switcherDone = switcherDone;
        this.switcherNew = switcherNew;
        this.tabList = tabList;
        this.tabSwitcher = tabSwitcher;
        this.webContainer = webContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the inflated root gets no layout params from a container,
        // and it is not attached to anything.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false, then adds the root itself when asked. With
        // attachToParent true, a null parent makes parent.addView throw.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Both overloads end here, so a layout missing any view fails at inflate time rather than
        // later.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Tracks the view being looked up so a missing one can be named.
        int id;
        // Each failed lookup breaks out of this labeled block with id still set to the view that
        // was missing. This skips the return, so control can only reach the throw below.
        missingId: {
            // The lookup order decides which id gets reported when several are missing. Only the
            // first missing one in this sequence is named.
            id = R.id.btn_menu;
            // Searches the descendants of rootView for the id and returns null if none matches.
            TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) {
                break missingId;
            }
            id = R.id.btn_reload;
            TextView btnReload = ViewBindings.findChildViewById(rootView, id);
            if (btnReload == null) {
                break missingId;
            }
            id = R.id.btn_tabs;
            TextView btnTabs = ViewBindings.findChildViewById(rootView, id);
            if (btnTabs == null) {
                break missingId;
            }
            id = R.id.omnibox;
            EditText omnibox = ViewBindings.findChildViewById(rootView, id);
            if (omnibox == null) {
                break missingId;
            }
            id = R.id.omnibox_wrap;
            LinearLayout omniboxWrap = ViewBindings.findChildViewById(rootView, id);
            if (omniboxWrap == null) {
                break missingId;
            }
            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            id = R.id.security;
            TextView security = ViewBindings.findChildViewById(rootView, id);
            if (security == null) {
                break missingId;
            }
            id = R.id.switcher_done;
            TextView switcherDone = ViewBindings.findChildViewById(rootView, id);
            if (switcherDone == null) {
                break missingId;
            }
            id = R.id.switcher_new;
            TextView switcherNew = ViewBindings.findChildViewById(rootView, id);
            if (switcherNew == null) {
                break missingId;
            }
            id = R.id.tab_list;
            LinearLayout tabList = ViewBindings.findChildViewById(rootView, id);
            if (tabList == null) {
                break missingId;
            }
            id = R.id.tab_switcher;
            LinearLayout tabSwitcher = ViewBindings.findChildViewById(rootView, id);
            if (tabSwitcher == null) {
                break missingId;
            }
            id = R.id.web_container;
            FrameLayout webContainer = ViewBindings.findChildViewById(rootView, id);
            if (webContainer == null) {
                break missingId;
            }
            // Reached only when all twelve lookups found a view. The cast requires the layout's
            // root to be a LinearLayout, otherwise a ClassCastException is thrown here.
            return new ActivityMainBinding((LinearLayout) rootView, btnMenu, btnReload, btnTabs,
                    omnibox, omniboxWrap, progress, security, switcherDone, switcherNew,
                    tabList, tabSwitcher, webContainer);
        }
        // Turns the numeric id into its full resource name, for example
        // "com.fenbetia.wisrix:id/progress" if the progress bar was absent.
        String resourceName = rootView.getResources().getResourceName(id);
        // Throws instead of returning null, so callers always receive a binding whose fields are
        // all non-null.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
