/*
 * Builds and drives the reader's toolbar inside the glasspane overlay. initView builds a vertical
 * view holding an AppCompat Toolbar, a thin download-progress strip and, in one layout case, a
 * shadow. The options menu is rebuilt from the glasspane's menu bar description, and each
 * selection is sent back to the reader activity. Page-visible events and multipart download
 * progress keep the reflow article counter and the progress strip current, and onApplyTheme
 * recolours the toolbar, its icons and the system bars. Every other member reads the references
 * and _view that initView sets, so initView must run first, and cleanUp undoes its two
 * registrations.
 */
package com.ralvavan.dp.reader.glasspane;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.reflownextgen.ReflowNextGenMenuItem;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.DocumentService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.sdk.UserInterfaceUtils;
import com.ralvavan.dp.reader.util.ReaderNextgenUtil;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.drawable.RotateDrawableCompat;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Registers itself as an OnPageVisibleListener in initView so page changes can refresh the reflow
 * item's article count.
 */
public class ToolbarBar extends Glasspane.ToolbarController implements OnPageVisibleListener {

    /**
     * Stays null until the first initView; after that it is non-null, and later initView calls
     * return it unchanged.
     */
    private ToolbarView _view = null;
    /**
     * Set once in initView and read back as the ReaderActivity when menus are built or items are
     * selected.
     */
    private WeakReference<Context> _ctx;
    protected WeakReference<AVEDocument> _doc;
    /**
     * Stays null when initView receives no readers; refreshArticlesCount checks for that before
     * counting.
     */
    protected WeakReference<List<Reader>> _readers;
    protected WeakReference<ReaderView> _readerView;
    /**
     * Most recent locations from onPageVisible, used when refreshArticlesCount is called with
     * null, as it is right after the reflow item is created.
     */
    private List<PagePositionLocation> _currentLocations;
    protected DocumentService _docService;

    /**
     * Passes the overall download fraction to the strip and removes the strip once the fraction is
     * exactly 1f; a value just below 1 leaves it visible.
     */
    protected DocumentService.MultipartDownloadListener _listener = new DocumentService.MultipartDownloadListener() {
        @Override
        public void onMultipartProgressChanged(float totalProgress, @NonNull DocumentService.DocPart downloadingPart) {
            _view._progress.setProgress(totalProgress);
            if (totalProgress == 1f) {
                _view._progress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Minimal horizontal progress bar: it fills from the left edge to a fraction of its width, and
     * the unfilled background is coloured separately in onApplyTheme.
     */
    class CustomProgress extends View {
        Paint _paint = new Paint();
        float _progress = 0;

        public CustomProgress(Context context) {
            super(context);
        }

        public void setProgressColor(@ColorInt int barColor) {
            _paint.setColor(barColor);
        }

        public void setProgress(@FloatRange(from = 0, to = 1) float progress) {
            _progress = progress;
            // Forces a redraw so onDraw uses the new fraction.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With a width of 400 px and a progress of 0.25, this fills the rectangle from x=0 to
            // x=100 across the full height.
            canvas.drawRect(0, 0, getWidth() * _progress, getHeight(), _paint);

        }

    }

    /**
     * Vertical stack of the toolbar, the progress strip and an optional shadow, in that order from
     * top to bottom.
     */
    class ToolbarView extends LinearLayout {

        Toolbar _toolbar;
        CustomProgress _progress;

        public ToolbarView(Context context, final String title, final MenuBarDescription desc, boolean browseBarBottom) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);
            addView(_toolbar = new Toolbar(context) {
                {
                    // The instance initializer runs during construction, so the toolbar becomes
                    // the activity's support action bar with an up button before it is even added
                    // to the layout.
                    if (context instanceof AppCompatActivity) {
                        ((AppCompatActivity) context).setSupportActionBar(this);
                        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    } else {
                        // on supporte pas encore ce cas
                        throw new RuntimeException("Glasspane weren't initialized for a AppCompatActivity, you need some new mechanics to setSupportActionBar somewhere else.");
                    }
                    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    setTitle(title);
                }
            });
            // progress bar
            addView(_progress = new CustomProgress(context) {
                {
                    // The strip is 6dp tall and spans the full width under the toolbar.
                    int dp6 = Pixels.convertDipsToPixels(6);
                    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp6));
                }
            });

            // on bottom, add a shadow
            if (desc.getPosition() == MenuBarDescription.POSITION_TOP && browseBarBottom) {
                addView(new ImageView(context) {
                    {
                        // finally we add a shadow
                        setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                                desc.isTranslucent() ? 0x44000000 : 0xAA000000,
                                0x0
                        }));
                        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(5)));
                    }
                });
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

        /**
         * A disabled document menu bar forces GONE whatever the caller asks for; if the document
         * reference has been cleared, the requested visibility is applied as is.
         */
        @Override
        public void setVisibility(int visibility) {
            // Stays hidden while the menu bar is disabled
            AVEDocument aveDocument = _doc.get();
            if (aveDocument != null && !aveDocument.getMenuBar().isEnable()) {
                super.setVisibility(GONE);
            } else {
                super.setVisibility(visibility);
            }
        }

    }

    public ToolbarBar(@NonNull Glasspane parent) {
        super(parent);
    }

    /**
     * Shows the current article's title as the subtitle; an empty title becomes null, which
     * removes the subtitle line instead of showing a blank one.
     */
    @Override
    public void onNewDocumentPosition(int articleIndex, int columnIndex, int pageIndex) {
        super.onNewDocumentPosition(articleIndex, columnIndex, pageIndex);

        AVEDocument aveDocument = _doc.get();
        // The article index must be valid for the document's article list, and _doc must have been
        // set by initView.
        String articleTitle = aveDocument.getArticles().get(articleIndex).getTitle();
        _view._toolbar.setSubtitle(TextUtils.isEmpty(articleTitle) ? null : articleTitle);
    }

    /**
     * Caches the locations before refreshing, so later refreshes without an argument use the same
     * page.
     */
    @Override
    public void onPageVisible(@NonNull List<PagePositionLocation> currentLocation, @NonNull AVEDocument document) {
        _currentLocations = currentLocation;
        refreshArticlesCount(currentLocation);
    }

    @Override
    public @NonNull
    View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument avedocument, final List<Reader> readers, final @NonNull ReaderView readerView) {

        // Initialization happens only once; a second call ignores its arguments and returns the
        // view built the first time.
        if (_view != null) { // already initialized: reuse the existing view

        } else {

            // Removed again in cleanUp.
            DispatchListenersManager.getInstance().addListener(OnPageVisibleListener.class, this);

            // check if we need a toolbar on top
            boolean toolbarTop = getGlasspane().getMenuBarDescription() == null || getGlasspane().getMenuBarDescription().getPosition() == MenuBarDescription.POSITION_TOP;
            // is the browse bar on bottom ? we could display shadows
            boolean browseBarBottom = getGlasspane().getBrowseBarDescription() == null || getGlasspane().getBrowseBarDescription().getPosition() == MenuBarDescription.POSITION_BOTTOM;

            _doc = new WeakReference<>(avedocument);
            if (readers != null) {
                _readers = new WeakReference<>(readers);
            }
            _ctx = new WeakReference<>(context);
            _readerView = new WeakReference<>(readerView);

            // The view gets the document's own menu bar description, so its shadow check uses the
            // document's position, not the glasspane's.
            _view = new ToolbarView(context, avedocument.getDocTitle(), avedocument.getMenuBar(), browseBarBottom);

            //Progress
            _docService = (DocumentService) ((AVEReaderContext) context).getReaderService(AVEReaderContext.SERVICE_DOCUMENT);
            // With no parts there is no multipart download to report, so the strip is hidden and
            // the listener is never registered.
            if (_docService.getParts() == null) {
                _view._progress.setVisibility(View.GONE);
            } else {
                _docService.addMultipartDownloadListener(_listener);
            }

            // Places the toolbar view at the top or bottom of the GlasspaneLayout.
            GlasspaneLayout.LayoutParams.Position position = toolbarTop ? GlasspaneLayout.LayoutParams.Position.TOP : GlasspaneLayout.LayoutParams.Position.BOTTOM;

            GlasspaneLayout.LayoutParams lp;
            _view.setLayoutParams(lp = new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, position));
            int dp5 = Pixels.convertDipsToPixels(5);
            // The layout is given the same 5dp shadow size as the shadow view, in the same
            // top-toolbar, bottom-browse-bar case.
            if (toolbarTop && browseBarBottom) {
                lp._shadowSize = dp5;
            }
        }
        return _view;
    }

    @Override
    public @NonNull
    View getView() {
        return _view;
    }

    @Override
    public void onFadeIn(boolean start) {
        super.onFadeIn(start);
    }

    /**
     * Returns false when the reader view has no current page; otherwise it asks the annotations
     * manager whether that page's locations are bookmarked.
     */
    private boolean isCurrentPageBookmarked(ReaderActivity acvitivity) {
        final ReaderView readerView = acvitivity.getReaderView();
        AVEDocument aveDocument = readerView.getAveDocument();
        AnnotationsManager annotationsManager = aveDocument.getAnnotationsManager();
        return readerView.getCurrentPage() != null && annotationsManager.isBookmarkedLocations(readerView.getCurrentPage().getLocations());
    }

    /**
     * Tints the AppCompat back arrow with SRC_ATOP and installs it as the home-as-up indicator;
     * any exception is printed and swallowed, so the default arrow stays.
     */
    public static void setUpHomeButtonColor(AppCompatActivity activity, int baseColor) {

        try {
            Drawable upArrow = AQViewUtils.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
            if (upArrow != null) {
                upArrow.setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
                ActionBar actionbar = activity.getSupportActionBar();
                if (actionbar != null) {
                    actionbar.setHomeAsUpIndicator(upArrow);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the overflow menu button below the given view group and tints it.
     *
     * @param viewGroup The {@link ViewGroup} to search.
     * @return true if the overflow button was found.
     */
    @SuppressWarnings("deprecation")
    private static boolean findAndColorOverFlowButton(ViewGroup viewGroup, PorterDuffColorFilter colorFilter) {
        // Depth-first search that walks children from last to first and matches the overflow
        // button by its class name string.
        boolean found = false;


        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            final View child = viewGroup.getChildAt(i);
            if (child.getClass().getName().equals("android.support.v7.widget.ActionMenuPresenter$OverflowMenuButton")) {
                AppCompatImageView imageView = (AppCompatImageView) child;
                imageView.setColorFilter(colorFilter);
                found = true;
            } else if (child instanceof ViewGroup) {
                // The result of a subtree search replaces found, so the loop stops as soon as any
                // nested group contains the button.
                found = findAndColorOverFlowButton((ViewGroup) child, colorFilter);
            }
            if (found) {
                break;
            }
        }
        return found;
    }

    /**
     * The overflow button may not exist until the menu is laid out, so the tint is applied on the
     * next global layout pass.
     */
    protected void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter colorFilter) {
        final ViewGroup decorView = (ViewGroup) activity.getWindow()
                .getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup decorView = (ViewGroup) activity.getWindow()
                        .getDecorView();
                findAndColorOverFlowButton(decorView, colorFilter);

                // The listener removes itself after one pass, so each call tints the button only
                // once.
                removeOnGlobalLayoutListener(decorView, this);
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);

    }

    /**
     * API levels below 16 only have the older, deprecated method name.
     */
    private void removeOnGlobalLayoutListener(View v,
                                              ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    @Override
    public boolean onActivityPrepareOptionsMenu(@NonNull Menu menu) {

        // The menu is rebuilt from scratch on every prepare call, so each bookmark icon and reflow
        // count reflects the current state.
        menu.clear(); // everything has changed
        final MenuBarDescription desc = getGlasspane()._menuBarDescription;

        ReaderActivity activity = (ReaderActivity) _ctx.get();
        Resources res = activity.getResources();

        int tintColor = getGlasspane().getReaderTheme().getTextPrimaryColor();

        MenuBarDescription menuBarDescription = getMenuBarWanted();

        // Each item is added with its index in desc's item list as its menu id, and
        // onActivityOptionsItemSelected uses that id to look the description up again.
        for (int i = 0; i < desc.getItems().size(); i++) {
            MenuBarItemDescription item = desc.getItems().get(i);
            switch (item.getType()) {
                case 0:
                case 1:
                case 8:
                case 9:
                    continue;
                // The table of contents entry is left out when the document has no TOC or the TOC
                // has no children.
                case UserInterfaceUtils.MENU_ITEM_TABLE_OF_CONTENTS:
                    if (_doc.get().getTocContent() == null || _doc.get().getTocContent().getChildren().isEmpty()) {
                        continue;
                    }
                    break;
            }

            MenuBarItemDescription itemWanted = null;
            // When a wanted description is supplied, it acts as a filter and an override: for
            // example, if desc lists types A and B and the wanted bar has only B, only B is added,
            // using the wanted bar's title and icon but still B's index in desc as its id.
            if (menuBarDescription != null) {
                itemWanted = menuBarDescription.getItem(item.getType());
            }
            // if we cant get the type : use default
            if (menuBarDescription == null || itemWanted != null) {
                if (itemWanted != null) {
                    item = itemWanted;
                }

                String text = item.getTitleOrDefault(activity);
                if (ReaderEngineConstants.DEBUG_MODE) {
                    if (TextUtils.isEmpty(text)) {
                        Log.e(ReaderActivity.class.getSimpleName(), "Menu item description for item of type " + item.getType() + " don't have a text defined");
                    }
                }
                MenuItem added = menu.add(item.getGroupID(), i, item.getOrder(), text);
                // The reflow item gets a custom action view instead of an icon.
                if (UserInterfaceUtils.MENU_ITEM_REFLOW_NEXTGEN == item.getType()) {
                    createMenuItemReflowNextgen(added);
                } else {
                    createMenuItemWithDrawable(activity, res, tintColor, item, added);
                }
                // The show-as-action policy comes from whichever description was chosen, the
                // wanted one or the default.
                added.setShowAsAction(item.getShowAsActionPolicy());
            }
        }

        // debug menu entry
        if (ReaderConstants.DEBUG_BAR) {
            MenuBarItemDescription afItem = new MenuBarItemDescription();
            afItem.setType(UserInterfaceUtils.MENU_ITEM_DEBUG);
            MenuItem added = menu.add(afItem.getGroupID(), -1, afItem.getOrder(), afItem.getTitleOrDefault(activity));
            Drawable materialIcon = AQViewUtils.getDrawable(activity, R.drawable.ic_bug_report_white_24dp);
            DrawableCompat.setTint(materialIcon, tintColor);
            added.setIcon(materialIcon);
            added.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * An image file path takes precedence over the built-in resource; an item with neither gets no
     * icon.
     */
    private void createMenuItemWithDrawable(ReaderActivity activity, Resources res, int tintColor, MenuBarItemDescription item, MenuItem added) {
        Drawable drawable;
        int itemDefaultResId = item.getMaterialResID();
        if (!TextUtils.isEmpty(item.getImageFilePath())) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decoding as default density and scaling to the screen density treats the file as
                // a baseline image: for example, a 24 px icon on a 480 dpi screen becomes 72 px.
                opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                opts.inTargetDensity = activity.getResources().getDisplayMetrics().densityDpi;
                opts.inScaled = true;

                String imageFilePath = item.getImageFilePath();
                // A bookmark item swaps to its selected image only when one is defined and the
                // current page is bookmarked.
                if (item.getType() == UserInterfaceUtils.MENU_ITEM_BOOKMARK && !TextUtils.isEmpty(item.getSelectImageFilePath()) && isCurrentPageBookmarked(activity)) {
                    imageFilePath = item.getSelectImageFilePath();
                }

                drawable = new BitmapDrawable(res, BitmapFactory.decodeFile(imageFilePath, opts));
                added.setIcon(drawable);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (itemDefaultResId != -1) {
            if (item.getType() == UserInterfaceUtils.MENU_ITEM_BOOKMARK) {
                // The built-in bookmark icon is filled when the page is bookmarked and outlined
                // otherwise.
                drawable = AQViewUtils.getDrawable(activity, isCurrentPageBookmarked(activity) ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp);
            } else if (item.getType() == UserInterfaceUtils.MENU_ITEM_NAVIGATION) {
                if (_doc.get().isRightToLeftMode()) {
                    // In right-to-left documents, the navigation icon is rotated 180 degrees so it
                    // points the other way.
                    drawable = new RotateDrawableCompat(AQViewUtils.getDrawable(activity, itemDefaultResId), 180);
                } else {
                    drawable = AQViewUtils.getDrawable(activity, itemDefaultResId);
                }
            } else {
                drawable = AQViewUtils.getDrawable(activity, itemDefaultResId);
            }
            // Before Lollipop, the drawable must be wrapped by DrawableCompat for the tint to take
            // effect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, tintColor);
            } else {
                drawable.setTint(tintColor);
            }
            added.setIcon(drawable);
        }
    }

    /**
     * Menu id of the reflow item, used by refreshArticlesCount and onApplyTheme to find its action
     * view; null until that item has been added.
     */
    private Integer _reflowMenuItemId = null;

    private void createMenuItemReflowNextgen(final MenuItem added) {
        _reflowMenuItemId = added.getItemId();
        // With an action view, the menu no longer handles clicks itself, so the click is forwarded
        // by hand to the activity's onOptionsItemSelected with the same item.
        added.setActionView(R.layout.afdpreader_reflow_nextgen_menu_item_layout);
        ReflowNextGenMenuItem reflowNextGenMenuItemLayout = (ReflowNextGenMenuItem) added.getActionView();
        reflowNextGenMenuItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderActivity activity = (ReaderActivity) _ctx.get();
                activity.onOptionsItemSelected(added);
            }
        });
        // Called with null so the counter uses the cached locations right away instead of waiting
        // for the next page event.
        refreshArticlesCount(null);
    }

    /**
     * Does nothing until the reflow item exists and the reader view is still alive; the count
     * shows 0 when no locations or readers are available.
     */
    private void refreshArticlesCount(List<PagePositionLocation> currentLocation) {
        if (_reflowMenuItemId != null) {
            ReaderView readerView = _readerView.get();

            if (readerView != null) {
                Menu menu = _view._toolbar.getMenu();
                MenuItem menuItem = menu.findItem(_reflowMenuItemId);
                if (menuItem != null) {
                    ReflowNextGenMenuItem reflowNextGenMenuItemLayout = (ReflowNextGenMenuItem) menuItem.getActionView();
                    int numberArticles = 0;

                    ReaderActivity activity = (ReaderActivity) _ctx.get();
                    List<PagePositionLocation> locations = currentLocation != null ? currentLocation : _currentLocations;
                    if (locations != null && !locations.isEmpty() && _readers != null) {
                        // Counts the reflow target links on the given locations across all
                        // readers, relative to the activity's current reader.
                        numberArticles += ReaderNextgenUtil.getTargetLinksCount(_readers.get(), activity.getCurrentReader(), locations, Constants.ReaderType.ReaderTypeReflowNextgen);
                    }
                    reflowNextGenMenuItemLayout.setArticleCount(String.valueOf(numberArticles));
                }
            }
        }
    }

    /**
     * Returning null keeps every item from the glasspane description; an override can return a
     * description to filter and restyle items.
     */
    protected MenuBarDescription getMenuBarWanted() {
        return null;
    }

    @Override
    public boolean onActivityOptionsItemSelected(@NonNull MenuItem item) {
        // The up button finishes the activity, id -1 is the debug entry, and any other id is an
        // index into the glasspane description's items.
        ReaderActivity activity = (ReaderActivity) _ctx.get();
        if (item.getItemId() == android.R.id.home) {
            activity.finish();


        } else if (item.getItemId() != -1) {
            // The item is looked up by index in the full description, not in any wanted subset,
            // which matches how ids are assigned when the menu is built.
            MenuBarItemDescription afItem = getGlasspane()._menuBarDescription.getItems().get(item.getItemId());
            if (afItem == null) {
                Log.e(ToolbarBar.class.getSimpleName(), "Can't get MenuBarItemDescription for id " + item.getItemId());
                return false;
            }
            activity.onMenuAction(_view._toolbar, afItem.getType(), afItem.getAveActions());

        } else {
            activity.onMenuAction(_view._toolbar, UserInterfaceUtils.MENU_ITEM_DEBUG, null);
        }
        return true;
    }

    /**
     * Undoes both registrations made in initView.
     */
    @Override
    public void cleanUp() {
        super.cleanUp();

        DispatchListenersManager.getInstance().removeListener(OnPageVisibleListener.class, this);
        _docService.removeMultipartDownloadListener(_listener);
    }

    @Override
    public void onApplyTheme(@NonNull final UserInterfaceService.Theme theme) {
        // The primary text colour is used for the title, the progress fill, the up arrow, the
        // overflow button and the reflow item.
        int vibrant = theme.getTextPrimaryColor();

        _view._toolbar.setBackgroundColor(theme.getUIBackgroundColor());

        _view._toolbar.setTitleTextColor(vibrant);
        _view._toolbar.setSubtitleTextColor(theme.getTextSecondaryColor());

        // The explicit fill and background colours are set after this call, so they are the final
        // values for the strip.
        theme.apply(_view._progress);

        _view._progress.setProgressColor(theme.getTextPrimaryColor());

        // The strip's unfilled part is a half-alpha version of the toolbar background, so the fill
        // stands out against it.
        _view._progress.setBackgroundColor(AQColorUtils.scaleAlpha(theme.getUIBackgroundColor(), .5f));

        // Both tint helpers cast the view's context to AppCompatActivity, as the toolbar
        // construction already requires.
        setUpHomeButtonColor((AppCompatActivity) _view.getContext(), vibrant);

        setOverflowButtonColor((AppCompatActivity) _view.getContext(),
                new PorterDuffColorFilter(vibrant, PorterDuff.Mode.SRC_ATOP));

        // The reflow action view draws its own colours, so it is recoloured here separately from
        // the menu icons.
        if (_reflowMenuItemId != null) {
            Menu menu = _view._toolbar.getMenu();
            MenuItem menuItem = menu.findItem(_reflowMenuItemId);
            if (menuItem != null) {
                ReflowNextGenMenuItem reflowNextGenMenuItemLayout = (ReflowNextGenMenuItem) menuItem.getActionView();
                reflowNextGenMenuItemLayout.setColor(theme.getUIBackgroundColor(), vibrant);
            }
        }

        // on top, colour the status bar; on bottom, colour the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context ctx = getGlasspane().getContext();
            if (ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                MenuBarDescription descr = getGlasspane().getMenuBarDescription();
                // With no glasspane menu bar description, neither system bar is changed; a top bar
                // colours the status bar, and any other position colours the navigation bar.
                if (descr != null) {

                    if (descr.getPosition() == MenuBarDescription.POSITION_TOP) {
                        act.getWindow().setStatusBarColor(theme.getDarkPrimaryColor());
                    } else {
                        act.getWindow().setNavigationBarColor(theme.getDarkPrimaryColor());
                    }
                }
            }
        }

    }
}
