/*
 * Shows a glasspane panel that slides in from the right and lists the articles of the pages
 * currently on screen. The bar subscribes to page-visible events when it is built and unsubscribes
 * in cleanUp. Each event asks the controller for articles, and the controller hands them back
 * through articlesLoaded into the recycler adapter. initView must run before any method that
 * touches the view or adapter, because it creates the view, the controller and the adapter.
 * Clicking an article starts reflow at that article and broadcasts a go-to-reflow event.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnGoToReflowListener;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.reflownextgen.ReflowNextgenArticleCellViewAdapter;
import com.ralvavan.dp.reader.reflownextgen.controller.ReflowNextGenBarControllerImpl;
import com.ralvavan.dp.reader.reflownextgen.controller.ReflowNextGenBarControllerInterface;
import com.ralvavan.dp.reader.reflownextgen.controller.ReflowNextGenBarControllerListener;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowNextgenArticleDTO;
import com.ralvavan.dp.reader.reflownextgen.listener.ReflowNextgenArticleListener;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.sdk.UserInterfaceUtils;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

import java.util.List;

/**
 * Glasspane bar displaying a ReflowNextgen.
 */
public class ReflowNextGenBar extends Glasspane.GlasspaneBar implements ReflowNextGenBarControllerListener, ReflowNextgenArticleListener, OnPageVisibleListener {

    /**
     * Built once in initView and reused afterwards; until then it is null, so getView,
     * setFeatureState, getBarState and onApplyTheme rely on initView having run.
     */
    private SlidingView _view;
    private AVEReaderContext _context;
    private ReflowNextgenArticleCellViewAdapter _reflowNextgenArticleCellViewAdapter;
    /**
     * Built from the readers passed to the first initView call; later calls keep this instance.
     */
    private ReflowNextGenBarControllerInterface _reflowNextGenBarController;

    /**
     * Create a new ReflowNextgenBar.
     *
     * @param glasspane the glasspane on which this glasspane feature is attached
     */
    public ReflowNextGenBar(@NonNull Glasspane glasspane) {
        super(glasspane, UserInterfaceUtils.FEATURE_REFLOW_NEXTGEN_BAR, 0);
        // Because the bar subscribes here, events can arrive before initView, which is why
        // onPageVisible checks for a missing controller; cleanUp removes this subscription.
        DispatchListenersManager
                .getInstance()
                .addListener(OnPageVisibleListener.class, this);

    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument document, List<Reader> currentReaders, @NonNull ReaderView readerView) {

        // Repeated calls return the existing view, so the issue ID, document and readers of any
        // later call are ignored.
        if (_view == null) {

            // The context passed in must be an AVEReaderContext, or this cast throws
            // ClassCastException.
            _context = (AVEReaderContext) context;

            _reflowNextGenBarController = new ReflowNextGenBarControllerImpl(_context, currentReaders);

            // The instance initializer of this anonymous SlidingView sets layout, side, width and
            // content before the view is returned.
            _view = new SlidingView(context) {
                {
                    setLayoutParams(new GlasspaneLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));

                    setSlidingSide(Gravity.RIGHT);
                    setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());

                    // Building the content view also creates the adapter, so the adapter exists
                    // only after this line has run.
                    setContentView(createReflowNextgenView(getContext(), this));
                }
            };
        }

        return _view;
    }

    /**
     * Creates a new reflownextgen bar view.
     *
     * @param context the context
     * @param parent  the view parent
     * @return the reflownextgen bar view
     */
    private View createReflowNextgenView(Context context, ViewGroup parent) {

        // Passing the parent with attach set to false sizes the layout for that parent without
        // adding it; setContentView attaches it afterwards.
        final View view = LayoutInflater.from(context).inflate(R.layout.afdpreader_reflow_nextgen_bar, parent, false);
        final RecyclerView articlesRecyclerView = (RecyclerView) view.findViewById(R.id.article_list);
        articlesRecyclerView.setLayoutManager(new LinearLayoutManager(_context));
        _reflowNextgenArticleCellViewAdapter = new ReflowNextgenArticleCellViewAdapter(context);
        articlesRecyclerView.setAdapter(_reflowNextgenArticleCellViewAdapter);

        return view;
    }

    @NonNull
    @Override
    public View getView() {
        return _view;
    }

    @Override
    public void setFeatureState(boolean visible, boolean withAnimation, Object optionnal) {
        super.setFeatureState(visible, withAnimation, optionnal);
        // The superclass records the feature state first; the sliding view then opens or closes to
        // match it.
        _view.setState(visible, withAnimation);
    }

    @Override
    public void onPageVisible(@NonNull List<PagePositionLocation> currentVisiblesCells, @NonNull AVEDocument document) {
        // Arrives through the dispatcher, possibly before initView has created the controller, in
        // which case it is ignored; otherwise the controller calls articlesLoaded on this bar with
        // the articles for the visible cells.
        if (_reflowNextGenBarController == null) {
            return;
        }
        _reflowNextGenBarController.getArticles(currentVisiblesCells, ReflowNextGenBar.this);

    }

    @Override
    public boolean getBarState() {
        // isShown is true only while the view and all of its ancestors are visible, so this
        // reports actual on-screen state rather than the last requested state.
        return _view.isShown();
    }

    @Override
    public void articlesLoaded(List<ReflowNextgenArticleDTO> articles) {
        // A null list skips the listener setup but is still handed to the adapter unchanged.
        if (articles != null) {
            for (ReflowNextgenArticleDTO reflowNextgenArticleDTO : articles) {
                // Each article gets this bar as its listener, so taps on its cell arrive in
                // onArticleClicked.
                reflowNextgenArticleDTO.setListener(this);
            }
        }
        _reflowNextgenArticleCellViewAdapter.loadDatas(articles);
    }

    @Override
    public void onArticleClicked(ReflowNextgenArticleDTO reflowNextgenArticleDTO, final Point clickPosition) {
        // The controller is told which article to open before the go-to-reflow event goes out; the
        // click position is captured by the anonymous event.
        _reflowNextGenBarController.launchReflowAtArticle(reflowNextgenArticleDTO.getArticleNumber());
        DispatchListenersManager
                .getInstance()
                .perform(new DispatchEvent<OnGoToReflowListener>(OnGoToReflowListener.class) {
                    @Override
                    public void dispatch(OnGoToReflowListener listener) {
                        listener.goToReflow(clickPosition, true);
                    }
                });

        // Once reflow has been requested, the glasspane's visibility is toggled with animation.
        getGlasspane().toggleVisibilityWithAnimation();
    }

    @Override
    public void cleanUp() {
        // Unsubscribing here ends page-visible callbacks, which would otherwise keep driving the
        // controller.
        super.cleanUp();
        DispatchListenersManager
                .getInstance()
                .removeListener(OnPageVisibleListener.class, this);
    }

    @Override
    public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
        // The colours come from the glasspane's reader theme, not from the theme argument.
        _view.getContentView().setBackgroundColor(getGlasspane().getReaderTheme().getUIBackgroundColor());
        ((TextView)_view.findViewById(R.id.articlesTitle)).setTextColor(getGlasspane().getReaderTheme().getTextPrimaryColor());
        // The adapter gets the same background and text colours, so the article cells match the
        // panel and its title.
        _reflowNextgenArticleCellViewAdapter.setColor(getGlasspane().getReaderTheme().getUIBackgroundColor(), getGlasspane().getReaderTheme().getTextPrimaryColor());
    }
}
