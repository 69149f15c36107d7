package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer of user interface over the reader's pages: toolbars (such as {@link ToolbarBar}) and
 * bars of features (such as {@link ReflowNextGenBar}), laid out by the {@link GlasspaneLayout}.
 * The toolbars fade in and out together; the bars slide in when their feature is turned on.
 */
public class Glasspane extends GlasspaneLayout
{
    private static final int FADE_DURATION_MS = 200;

    /**
     * The document's menu bar, whose items the toolbar shows.
     */
    MenuBarDescription _menuBarDescription;
    private MenuBarDescription _browseBarDescription;
    private final AVEReaderContext _readerContext;
    private final List<ToolbarController> _toolbars = new ArrayList<ToolbarController>();
    private final List<GlasspaneBar> _bars = new ArrayList<GlasspaneBar>();
    private boolean _shown = true;

    /**
     * A bar of the glasspane that shows a feature of the reader (identified by its feature code)
     * when the feature is on.
     */
    public abstract static class GlasspaneBar
    {
        private final Glasspane _glasspane;
        private final int _featureCode;
        private boolean _state;

        /**
         * @param glasspane the glasspane the bar is on
         * @param featureCode the code of the feature the bar shows
         * @param position where the bar sits (0 for the default place of its view); the layout
         *        places the bar's view by its layout parameters
         */
        public GlasspaneBar(@NonNull Glasspane glasspane, int featureCode, int position)
        {
            _glasspane = glasspane;
            _featureCode = featureCode;
        }

        public Glasspane getGlasspane()
        {
            return _glasspane;
        }

        public int getFeatureCode()
        {
            return _featureCode;
        }

        /**
         * Builds the bar's view for a document.
         */
        @NonNull
        public abstract View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView);

        @NonNull
        public abstract View getView();

        /**
         * Turns the feature on or off; the user interface service tells its listeners.
         *
         * @param optional what the feature needs to show, may be null
         */
        public void setFeatureState(boolean visible, boolean withAnimation, Object optional)
        {
            _state = visible;
            UserInterfaceService ui = (UserInterfaceService) _glasspane._readerContext.getReaderService(AVEReaderContext.SERVICE_USER_INTERFACE);
            if (ui != null)
            {
                ui.dispatchFeatureStateChanged(_featureCode, visible);
            }
        }

        /**
         * @return whether the feature is on
         */
        public boolean getBarState()
        {
            return _state;
        }

        /**
         * Lets go of what the bar registered; called when the reader finishes.
         */
        public void cleanUp()
        {
            _state = false;
        }

        public abstract void onApplyTheme(@NonNull UserInterfaceService.Theme theme);
    }

    /**
     * A toolbar of the glasspane: it also holds the activity's options menu.
     */
    public abstract static class ToolbarController
    {
        private final Glasspane _glasspane;

        public ToolbarController(@NonNull Glasspane glasspane)
        {
            _glasspane = glasspane;
        }

        public Glasspane getGlasspane()
        {
            return _glasspane;
        }

        @NonNull
        public abstract View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView);

        @NonNull
        public abstract View getView();

        /**
         * The reader shows a new page; subclasses follow it.
         */
        public void onNewDocumentPosition(int articleIndex, int columnIndex, int pageIndex)
        {
        }

        /**
         * The toolbar starts fading in (true) or out (false); the view is visible during the fade.
         */
        public void onFadeIn(boolean start)
        {
            getView().setVisibility(View.VISIBLE);
        }

        public abstract boolean onActivityPrepareOptionsMenu(@NonNull Menu menu);

        public abstract boolean onActivityOptionsItemSelected(@NonNull MenuItem item);

        /**
         * Lets go of what the toolbar registered; called when the reader finishes.
         */
        public void cleanUp()
        {
        }

        public abstract void onApplyTheme(@NonNull UserInterfaceService.Theme theme);
    }

    /**
     * @param context the reader activity
     * @param document the document shown, whose menu and browse bars the toolbars follow
     */
    public Glasspane(@NonNull AVEReaderContext context, @NonNull AVEDocument document)
    {
        super(context);
        _readerContext = context;
        _menuBarDescription = document.getMenuBar();
        _browseBarDescription = document.getBrowseBar();
    }

    public void addToolbarController(@NonNull ToolbarController toolbar)
    {
        _toolbars.add(toolbar);
    }

    public void addBar(@NonNull GlasspaneBar bar)
    {
        _bars.add(bar);
    }

    /**
     * Builds the views of the toolbars and bars, puts them on the glasspane and paints them with
     * the reader's theme.
     */
    public void initViews(@Nullable String issueID, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView)
    {
        UserInterfaceService.Theme theme = getReaderTheme();
        for (ToolbarController toolbar : _toolbars)
        {
            addView(toolbar.initView(getContext(), issueID, document, readers, readerView));
            toolbar.onApplyTheme(theme);
        }
        for (GlasspaneBar bar : _bars)
        {
            addView(bar.initView(getContext(), issueID, document, readers, readerView));
            bar.onApplyTheme(theme);
        }
    }

    /**
     * @return the bar of a feature, or null
     */
    @Nullable
    public GlasspaneBar getBar(int featureCode)
    {
        for (GlasspaneBar bar : _bars)
        {
            if (bar.getFeatureCode() == featureCode)
            {
                return bar;
            }
        }
        return null;
    }

    /**
     * @return the least width of a sliding panel, in pixels
     */
    public int getMinSlidingPanelSize()
    {
        return Pixels.convertDipsToPixels(280);
    }

    @NonNull
    public UserInterfaceService.Theme getReaderTheme()
    {
        return ((UserInterfaceService) _readerContext.getReaderService(AVEReaderContext.SERVICE_USER_INTERFACE)).getTheme();
    }

    @Nullable
    public MenuBarDescription getMenuBarDescription()
    {
        return _menuBarDescription;
    }

    @Nullable
    public MenuBarDescription getBrowseBarDescription()
    {
        return _browseBarDescription;
    }

    /**
     * Fades the toolbars out (turning the bars' features off) or back in.
     */
    public void toggleVisibilityWithAnimation()
    {
        _shown = !_shown;
        final boolean shown = _shown;
        if (!shown)
        {
            for (GlasspaneBar bar : _bars)
            {
                if (bar.getBarState())
                {
                    bar.setFeatureState(false, true, null);
                }
            }
        }
        for (final ToolbarController toolbar : _toolbars)
        {
            toolbar.onFadeIn(shown);
            final View view = toolbar.getView();
            view.animate().cancel();
            view.animate().alpha(shown ? 1f : 0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!_shown)
                    {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The reader shows a new page: the toolbars follow it.
     */
    public void onNewDocumentPosition(int articleIndex, int columnIndex, int pageIndex)
    {
        for (ToolbarController toolbar : _toolbars)
        {
            toolbar.onNewDocumentPosition(articleIndex, columnIndex, pageIndex);
        }
    }

    /**
     * Fills the activity's options menu from the toolbars.
     */
    public boolean onPrepareOptionsMenu(@NonNull Menu menu)
    {
        boolean result = false;
        for (ToolbarController toolbar : _toolbars)
        {
            result |= toolbar.onActivityPrepareOptionsMenu(menu);
        }
        return result;
    }

    /**
     * Hands a selected menu item to the toolbars.
     */
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        for (ToolbarController toolbar : _toolbars)
        {
            if (toolbar.onActivityOptionsItemSelected(item))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets every toolbar and bar go of what it registered.
     */
    public void cleanUp()
    {
        for (ToolbarController toolbar : _toolbars)
        {
            toolbar.cleanUp();
        }
        for (GlasspaneBar bar : _bars)
        {
            bar.cleanUp();
        }
    }
}
