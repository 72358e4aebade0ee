/*
 * Shows a breadcrumb bar for the current folder: a section icon, then either one label for a root
 * location or a row of clickable '/'-separated segments inside a horizontal scroller. The fragment
 * arguments drive everything. applyPath reads them into fields, and buildInteractivePath chooses
 * between the single-label layout and the segment layout. Each segment view carries a tag naming
 * its target, and a click passes that tag to onPathSegmentClicked, which fills a Bundle and calls
 * the navigator method for the current UISection. Local paths use plain strings as tags, and cloud
 * paths use NetworkPathInfo pairs of a title path and an id path.
 */
package com.pridefen.uem.encryption.navigationpath;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.utils.TypeFaces;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NavigationPathFragment extends Fragment implements View.OnClickListener, PathClickListener {

    /**
     * Argument keys; getStandardPathArgs and getNetworkPathArgs below fill them.
     */
    public static final String KEY_PATH_LAYOUT_RES_ID = "path_layout_res_id";

    /**
     * Both builders store this, but setupIconPart picks the drawn icon from uiSection and
     * cloudName.
     */
    public static final String KEY_ICON_RES_ID = "icon_res_id";
    public static final String KEY_PATH_NAME_ID = "path_name_id";
    public static final String KEY_ROOT_PATH = "root_path";
    /**
     * In applyPath the mere presence of this key, not its value, switches the fragment into
     * network mode.
     */
    public static final String KEY_NETWORK_PATH_DATA = "network_path";
    public static final String KEY_FULL_PATH = "full_path";
    public static final String KEY_CLOUD_NAME = "cloud_name";
    public static final String KEY_STORAGE_TYPE = "storage_type";
    /**
     * Holds the UISection, which picks the icon and the navigator method called on a click.
     */
    public static final String KEY_NAVIGATE_DIRECTION = "uiSection";

    private LinearLayout pathSegmentsContainer;
    private HorizontalScrollView scroller;
    private ImageView iconView;
    private TextView defautPathView, accountInfo;
    private int pathNameResId;
    private String rootPath;
    /**
     * Set only in network mode; path stays null then, and in local mode networkPathInfo stays null
     * instead.
     */
    private NetworkPathInfo networkPathInfo;
    private String path;
    private CloudStorages cloudName;
    private boolean isNetworkPath = false;
    /**
     * Host activity, captured in onAttach and cleared in onDetach; onPathSegmentClicked calls it
     * without a null check, so clicks must arrive while the fragment is attached.
     */
    private NavigationCommandReceiver navigator;

    private UISection uiSection;

    private View pathView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host implements NavigationCommandReceiver.
        navigator = (NavigationCommandReceiver) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must be set before the view is created and must hold a layout resource; that
        // layout has to provide the ids looked up in onViewCreated, and a ConstraintLayout root
        // when no UISection is given.
        pathView = inflater.inflate(getArguments().getInt(KEY_PATH_LAYOUT_RES_ID), container, false);
        return pathView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This registration is undone in onDestroyView.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(pathUpdateReceiver, new IntentFilter("action_cloud_info_update"));
        pathSegmentsContainer = (LinearLayout) view.findViewById(R.id.path_segments_container);
        scroller = (HorizontalScrollView) view.findViewById(R.id.path_scroller);
        iconView = (ImageView) view.findViewById(R.id.path_icon);
        defautPathView = (TextView) view.findViewById(R.id.default_path);
        accountInfo = (TextView) view.findViewById(R.id.default_path_account_info);
        // The views must be bound first, because buildInteractivePath writes into them.
        applyPath();

    }

    /**
     * Copies the arguments into fields, then builds the bar; elapsed time is logged in whole
     * milliseconds, so 2,500,000 ns prints as 2ms.
     */
    public void applyPath() {
        Bundle args = getArguments();

        long startTimeNanoSeconds = System.nanoTime();

        pathNameResId = args.getInt(KEY_PATH_NAME_ID);
        uiSection = (UISection) getArguments().getSerializable(KEY_NAVIGATE_DIRECTION);

        rootPath = args.getString(KEY_ROOT_PATH);
        // Because mode is decided by key presence, a network bundle holding a null NetworkPathInfo
        // still sets isNetworkPath, and isSingleRootPath then treats it as a root.
        if (args.containsKey(KEY_NETWORK_PATH_DATA)) {
            isNetworkPath = true;
            networkPathInfo = args.getParcelable(KEY_NETWORK_PATH_DATA);
        } else {
            path = args.getString(KEY_FULL_PATH);
        }

        // cloudName stays null for non-cloud sections, which keeps the section's default icon and
        // leaves the account label alone.
        if (getArguments().containsKey(KEY_CLOUD_NAME)) {
            cloudName = (CloudStorages) getArguments().getSerializable(KEY_CLOUD_NAME);
        }

        buildInteractivePath();

        Log.i("encryption.navigation", this.getClass().getSimpleName() + " applyPath has taken "
                + (System.nanoTime() - startTimeNanoSeconds) / 1000000L + "ms, params are\n" + toString());
    }

    @Override
    public String toString() {
        // Multi-line summary used by the applyPath log; an empty path or null info or cloud is
        // skipped, and a missing root or section prints as empty or "null".
        StringBuilder target = new StringBuilder(getClass().getSimpleName());
        target.append("\n");
        if (!TextUtils.isEmpty(path)) {
            target.append("Path: " + path);
        }
        target.append("Root: ").append(TextUtils.isEmpty(rootPath) ? "" : rootPath).append(",\n");

        if (networkPathInfo != null) {
            target.append("Network path: " + networkPathInfo.toString()).append(",\n");
        }
        target.append("Direction: ").append(uiSection != null ? uiSection.name() : "null")
                .append(",\n");
        if (cloudName != null) {
            target.append("Cloud name: " + cloudName.name());
        }
        return target.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current path state under the same keys that the arguments use.
        outState.putParcelable(KEY_NETWORK_PATH_DATA, networkPathInfo);
        outState.putString(KEY_FULL_PATH, path);
        outState.putString(KEY_ROOT_PATH, rootPath);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onViewCreated.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pathUpdateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pathUpdateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onClick(View v) {
        // The icon and every segment share this listener; the view's tag names the target.
        onPathSegmentClicked(v.getTag());
    }

    @Override
    public void onPathSegmentClicked(Object tag) {
        String pathOnDevice = null;
        NetworkPathInfo pathInfo = null;
        // Tag type follows the mode: NetworkPathInfo in network mode, String otherwise. In network
        // mode the icon has no tag, so clicking it yields a null pathInfo.
        if (isNetworkPath) {
            pathInfo = (NetworkPathInfo) tag;
        } else {
            pathOnDevice = (String) tag;
        }

        Bundle args = new Bundle();

        // A null uiSection does nothing. Operations has no case, so clicks in that section do
        // nothing.
        if (uiSection == null) {
            return;
        }
        // For example, in InternalStorage, tapping the "Docs" segment of
        // /storage/emulated/0/Docs/Work sends BrowseInto with path_on_device
        // /storage/emulated/0/Docs.
        switch (uiSection) {
            case InternalStorage:
                args.putSerializable("navigation_type", NavigationType.BrowseInto);
                args.putString("path_on_device", pathOnDevice);
                navigator.navigateInternalStorage(args, true);
                break;
            case ExternalStorage:
                args.putSerializable("navigation_type", NavigationType.BrowseInto);
                args.putString("path_on_device", pathOnDevice);
                navigator.navigateExternalStorage(args, true);
                break;
            // Favorites and Decrypted ignore the tag and open the section start with an empty
            // Bundle.
            case Favorites:
                navigator.navigateBookmarks(new Bundle(), true);
                break;
            case Decrypted:
                navigator.navigateDecrypted(new Bundle(), true);
                break;
            case Cloud:
                // Cloud always passes the cloud type, plus the network pair or the plain path to
                // match the current mode.
                if (isNetworkPath) {
                    args.putSerializable("navigation_type", NavigationType.BrowseInto);
                    args.putParcelable("network_path", pathInfo);
                    args.putSerializable("cloud_type", cloudName);
                } else {
                    args.putSerializable("navigation_type", NavigationType.BrowseInto);
                    args.putString("path_on_device", pathOnDevice);
                    args.putSerializable("cloud_type", cloudName);
                }
                navigator.navigateGenericCloud(args, true);
                break;
            case CloudManager:
                // CloudManager passes a null Bundle, not an empty one.
                navigator.navigateAddCloud(null, true);
                break;
        }
    }

    /**
     * Refreshes the account label when a local broadcast reports new cloud info; intents without
     * the extra are ignored.
     */
    private BroadcastReceiver pathUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_cloud_info_update")
                    && intent.hasExtra("extra_cloud_info")) {
                setupAccountInfo();
            }
        }
    };

    /**
     * Shows the single root label with the scroller hidden, or the segments with the scroller
     * visible. Segment views are appended to whatever the container already holds, and clearPath
     * is what empties it.
     */
    public void buildInteractivePath() {

        setupIconPart();

        if (isSingleRootPath()) {
            setupSingleRootPath();
            scroller.setVisibility(View.GONE);
        } else {
            setupPathPart();
            scroller.setVisibility(View.VISIBLE);
            // Scrolls to the right end after a 100 ms delay, which brings the deepest segment into
            // view once the new segments have been laid out.
            scroller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroller.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);
        }
    }

    /**
     * True when nothing below the root can be shown: no root, a path equal to the root, network
     * mode with no info or with an id path equal to the root, or local mode with no path.
     */
    private boolean isSingleRootPath() {
        return rootPath == null || (rootPath.equals(path) || (isNetworkPath && networkPathInfo == null || (isNetworkPath && networkPathInfo.getPathOfIds().equals(rootPath)) || (!isNetworkPath && path == null)));
    }

    /**
     * The root label is the section's name string, plus the account email for cloud roots.
     */
    public void setupSingleRootPath() {
        String label = getString(pathNameResId);
        allignBaseLineToIconBottom();
        defautPathView.setText(label);
        setupAccountInfo();
    }

    /**
     * Shows the account email only for a cloud section at its root, and an empty email leaves the
     * label as it was. The broadcast receiver also calls this, which is why it rechecks
     * isSingleRootPath.
     */
    public void setupAccountInfo() {
        if (cloudName != null && isSingleRootPath()) {
            String accountName = CloudUtils.getCloudAccountEmail(cloudName);
            if (!TextUtils.isEmpty(accountName)) {
                accountInfo.setVisibility(View.VISIBLE);
                accountInfo.setText(accountName);
            }
        }
    }

    public void setupIconPart() {
        if (uiSection != null) {
            iconView.setOnClickListener(this);
            if (!isNetworkPath) {
                // In local mode the icon's tag is the root path, so tapping the icon browses back
                // to the root.
                iconView.setTag(rootPath);
            }

            if (cloudName != null) {
                // A cloud type picks a provider icon; without one, the section's default icon is
                // used.
                iconView.setImageResource(uiSection.getNavigationPathIconResId(cloudName));
            } else {
                iconView.setImageResource(uiSection.getNavigationPathIconResId());
            }
        } else {
            // Without a section, the icon is hidden and the default label is re-anchored with a
            // zero left margin and vertical centring, which needs pathView to be a
            // ConstraintLayout.
            iconView.setVisibility(View.GONE);
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) pathView);
            set.setMargin(R.id.default_path, ConstraintSet.LEFT, 0);
            set.centerVertically(R.id.default_path, ConstraintSet.PARENT_ID);
            set.applyTo((ConstraintLayout) pathView);
        }
    }

    public void setupPathPart() {

        String[] segments;
        String[] pathesForSegments;
        String[] pathesVisible;
        // The loop runs over the title segments and indexes the id-derived array by the same
        // index, so the id path must split into at least as many segments as the title path.
        if (isNetworkPath) {
            // Example: titles /Photos/Trip, ids /x7/y9 and root "/" give a segment "Trip" tagged
            // NetworkPathInfo("Photos/Trip", "/x7/y9").
            segments = getSegmentsForNetworkPath(networkPathInfo.getPathOfTitles());
            pathesForSegments = getPathesForSegmentsNetwork(networkPathInfo.getPathOfIds());
            pathesVisible = getPathesVisibleForSegment(networkPathInfo.getPathOfTitles());
            for (int i = 0; i < segments.length; i++) {
                addPathSegmentWithSeparatorNetwork(segments[i], pathesForSegments[i], pathesVisible[i]);
            }
        } else {
            segments = getSegmentsForPath(rootPath, path);
            pathesForSegments = getPathesForSegments(rootPath, path);
            for (int i = 0; i < segments.length; i++) {
                addPathSegmentWithSeparator(segments[i], pathesForSegments[i]);
            }

        }
    }

    /**
     * Strips the root by length, without comparing characters, when fullPath is at least as long
     * as the root, then splits the rest. Example: root /storage/emulated/0 and full
     * /storage/emulated/0/Docs/Work leave "/Docs/Work", which splits into ["Docs", "Work"].
     */
    public String[] getSegmentsForPath(String rootPath, String fullPath) {
        String trimmedPath = fullPath;
        if (!isNetworkPath) {
            if (fullPath.length() >= rootPath.length()) {
                trimmedPath = fullPath.substring(rootPath.length());
            }
        }

        // getPathSegments skips empty pieces between slashes, so a leading slash adds no empty
        // segment.
        Uri uri = Uri.fromFile(new File(trimmedPath));
        List<String> segmentsList = uri.getPathSegments();
        ArrayList<String> result = new ArrayList<>(segmentsList);
        return result.toArray(new String[result.size()]);

    }

    public String[] getPathesForSegments(String rootPath, String fullPath) {
        String[] segments = getSegmentsForPath(rootPath, fullPath);
        // Builds each segment's absolute target by joining onto the root one segment at a time;
        // the example above gives /storage/emulated/0/Docs, then /storage/emulated/0/Docs/Work.
        String currentRef = rootPath;
        String[] result = new String[segments.length];
        int index = 0;
        for (String segment : segments) {
            currentRef = new File(currentRef, segment).getPath();
            result[index++] = currentRef;
        }
        return result;
    }

    public String[] getPathesForSegmentsNetwork(String fullPath) {
        // Removes the cloud's root prefix from the id path when present, then joins the remaining
        // ids onto rootPath as getPathesForSegments does.
        if (fullPath.startsWith(CloudUtils.getCloudRootPath(cloudName))) {
            fullPath = fullPath.substring(CloudUtils.getCloudRootPath(cloudName).length(), fullPath.length());
        }
        String[] segments = getSegmentsForNetworkPath(fullPath);
        String currentRef = rootPath;
        String[] result = new String[segments.length];
        int index = 0;
        for (String segment : segments) {
            currentRef = new File(currentRef, segment).getPath();
            result[index++] = currentRef;
        }
        return result;
    }

    private String[] getSegmentsForNetworkPath(String fullPath) {
        Uri uri = Uri.fromFile(new File(fullPath));
        List<String> segmentsList = uri.getPathSegments();
        ArrayList<String> result = new ArrayList<>(segmentsList);
        return result.toArray(new String[result.size()]);
    }

    /**
     * Builds cumulative title paths with no leading slash: "/Photos/Trip" gives ["Photos",
     * "Photos/Trip"], and a path with no segments gives an empty array.
     */
    public String[] getPathesVisibleForSegment(String fullPath) {
        Uri uri = Uri.fromFile(new File(fullPath));
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 0) {
            return new String[0];
        } else {
            ArrayList<String> result = new ArrayList<>();
            StringBuilder path = new StringBuilder();
            for (int i = 0; i < segments.size(); i++) {
                if (i > 0) {
                    path.append("/");
                }
                path.append(segments.get(i));
                result.add(path.toString());
            }
            return result.toArray(new String[result.size()]);
        }
    }


    public void addPathSegmentWithSeparator(String segment, String segmentPath) {
        // A "/" separator precedes every segment, so the bar reads icon / Docs / Work.
        makeAndAddSeparator();
        addPathSegmentView(segment, segmentPath, false);
    }

    public void addPathSegmentWithSeparatorNetwork(String segment, String segmentPathId, String segmentPathTitle) {
        makeAndAddSeparator();
        addPathSegmentViewNetwork(segment, segmentPathId, segmentPathTitle, false);
    }

    /**
     * The separator matches the segment text size, font, white colour and row height, but it gets
     * no click listener.
     */
    public void makeAndAddSeparator() {
        TextView separator = new TextView(getContext());
        separator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.navigation_path_text_size));
        separator.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Regular.ttf"));

        separator.setGravity(Gravity.CENTER);

        separator.setText("/");
        int separatorColor = ContextCompat.getColor(getContext(), android.R.color.white);
        separator.setTextColor(separatorColor);

        int height = getResources().getDimensionPixelSize(R.dimen.navigation_path_textview_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                height);
        pathSegmentsContainer.addView(separator, params);
    }

    /**
     * Shared look for segments: the theme's selectable background gives touch feedback, and
     * padding is horizontal only.
     */
    private TextView makePathView() {
        TextView textView = new TextView(getContext());

        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.navigation_path_text_size));

        int textColor = ContextCompat.getColor(getContext(), android.R.color.white);
        textView.setTextColor(textColor);
        textView.setTypeface(TypeFaces.get(getContext(), "fonts/Roboto-Regular.ttf"));


        Drawable background = getBackground();
        textView.setBackgroundDrawable(background);

        int horizontalPadding = (int) getResources().getDimension(R.dimen.navigation_path_segment_padding);
        textView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        textView.setMinWidth(0);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    public View makePathSegment(String segment, String segmentFullPath) {
        TextView segmentView = makePathView();

        segmentView.setText(segment);
        // The tag is the absolute folder path that onPathSegmentClicked receives.
        segmentView.setTag(segmentFullPath);
        return segmentView;
    }

    public View makePathSegmentNetwork(String segment, String segmentPathId, String segmentPathTitle) {
        TextView segmentView = makePathView();
        segmentView.setText(segment);
        // The tag pairs the cumulative title path with the cumulative id path; the constructor
        // takes titles first.
        segmentView.setTag(new NetworkPathInfo(segmentPathTitle, segmentPathId));
        return segmentView;
    }

    /**
     * Resolves selectableItemBackground from the current theme and recycles the TypedArray after
     * reading it.
     */
    public Drawable getBackground() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        return drawableFromTheme;
    }


    /**
     * The only caller passes false for removePaddingFromSides, so the padding from makePathView is
     * kept.
     */
    private void addPathSegmentView(String segment, String segmentFullPath, boolean removePaddingFromSides) {
        View pathSegment = makePathSegment(segment, segmentFullPath);
        pathSegment.setOnClickListener(this);

        if (removePaddingFromSides) {
            pathSegment.setPadding(0, pathSegment.getPaddingTop(), pathSegment.getPaddingRight(), pathSegment.getPaddingBottom());
        }

        int height = getResources().getDimensionPixelSize(R.dimen.navigation_path_textview_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                height);
        params.gravity = Gravity.CENTER;
        pathSegmentsContainer.addView(pathSegment, params);
    }

    private void addPathSegmentViewNetwork(String segment, String segmentPathId, String segmentPathTitle, boolean removePaddingFromSides) {
        // The only caller passes false, so segment padding is kept here too.
        View pathSegment = makePathSegmentNetwork(segment, segmentPathId, segmentPathTitle);
        pathSegment.setOnClickListener(this);
        if (removePaddingFromSides) {
            pathSegment.setPadding(0, pathSegment.getPaddingTop(), pathSegment.getPaddingRight(), pathSegment.getPaddingBottom());
        }

        int height = getResources().getDimensionPixelSize(R.dimen.navigation_path_textview_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                height);
        params.gravity = Gravity.CENTER;
        pathSegmentsContainer.addView(pathSegment, params);
    }

    /**
     * Builds the bundle for local mode; a null fullPath makes isSingleRootPath treat the bar as a
     * root.
     */
    public static Bundle getStandardPathArgs(int pathIconResId, int pathNameId, String rootPath, String fullPath, CloudStorages cloudType, UISection direction, int pathLayoutResId) {
        Bundle args = new Bundle();
        args.putInt(KEY_ICON_RES_ID, pathIconResId);
        args.putInt(KEY_PATH_NAME_ID, pathNameId);
        args.putString(NavigationPathFragment.KEY_ROOT_PATH, rootPath);
        args.putString(NavigationPathFragment.KEY_FULL_PATH, fullPath);
        args.putSerializable(NavigationPathFragment.KEY_CLOUD_NAME, cloudType);
        args.putSerializable(NavigationPathFragment.KEY_NAVIGATE_DIRECTION, direction);
        args.putSerializable(KEY_PATH_LAYOUT_RES_ID, pathLayoutResId);
        return args;
    }

    /**
     * Builds the bundle for network mode: it has no full-path key, and the layout is fixed to
     * navigation_path_fragment.
     */
    public static Bundle getNetworkPathArgs(int pathIconResId, int pathNameId, String rootPath, NetworkPathInfo networkPathInfo, CloudStorages cloudType, UISection direction) {
        Bundle args = new Bundle();
        args.putInt(KEY_ICON_RES_ID, pathIconResId);
        args.putInt(KEY_PATH_NAME_ID, pathNameId);
        args.putString(NavigationPathFragment.KEY_ROOT_PATH, rootPath);
        args.putParcelable(NavigationPathFragment.KEY_NETWORK_PATH_DATA, networkPathInfo);
        args.putSerializable(NavigationPathFragment.KEY_CLOUD_NAME, cloudType);
        args.putSerializable(NavigationPathFragment.KEY_NAVIGATE_DIRECTION, direction);
        args.putSerializable(KEY_PATH_LAYOUT_RES_ID, R.layout.navigation_path_fragment);
        return args;
    }

    /**
     * Blanks the views without resetting fields or removing the fragment; it returns when the
     * fragment is not added, and the null checks cover views that are not yet created.
     */
    public void clearPath() {
        if (!isAdded()) {
            return;
        }
        if (defautPathView != null) {
            defautPathView.setText("");
            defautPathView.setTag(null);
        }

        if (accountInfo != null) {
            accountInfo.setText(null);
            accountInfo.setVisibility(View.GONE);
        }

        if (pathSegmentsContainer != null) {
            pathSegmentsContainer.removeAllViews();
        }

        if (iconView != null) {
            iconView.setImageBitmap(null);
            iconView.setTag(null);
        }
    }

    /**
     * Applies only to Decrypted: top padding becomes 0 and bottom padding grows by the dimension,
     * so a 6px dimension with a 4px bottom gives bottom 10px.
     */
    private void allignBaseLineToIconBottom() {
        if (uiSection != null && uiSection.equals(UISection.Decrypted)) {
            float marginTopBottom = getResources().getDimension(R.dimen.navigation_path_icon_padding_top_bottom);
            iconView.setPadding(this.iconView.getPaddingLeft(), 0, iconView.getPaddingRight(), iconView.getPaddingBottom() + (int) marginTopBottom);
        }
    }
}
