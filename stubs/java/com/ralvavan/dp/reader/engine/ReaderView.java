package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN FOR THE PAGE RENDERER: the reader engine's view shows one screen (a page or a spread)
 * of the document at a time, as the page's image in a {@link LayoutContainer}, in reading order
 * (articles, then their pages). A swipe or a tap near an edge moves to the next or previous
 * screen (mirrored for right-to-left documents); a tap in the middle is handed to the
 * {@link Listener}. Each screen shown is sent to the {@link OnPageVisibleListener}s through the
 * {@link DispatchListenersManager}.
 */
public class ReaderView extends FrameLayout
{
    /**
     * Told of what the engine view does.
     */
    public interface Listener
    {
        /**
         * A screen is shown.
         */
        void onPageChanged(@NonNull Page page, int articleIndex, int pageIndex);

        /**
         * The user tapped the middle of the page.
         */
        void onCenterTap(@Nullable ReadingMotionDetectEvent readingMotion);
    }

    private final AVEDocument _document;
    private final String _readerId;
    private final List<Page> _screens = new ArrayList<Page>();
    private final LayoutContainer _layoutContainer;
    private final GestureDetector _gestureDetector;
    private int _currentIndex = -1;
    private boolean _userMove;
    private Listener _listener;

    /**
     * @param context the reader activity
     * @param document the document shown
     * @param readerId the id of the page reader of the document
     */
    public ReaderView(Context context, @NonNull AVEDocument document, String readerId)
    {
        super(context);
        _document = document;
        _readerId = readerId;
        for (Article article : document.getArticles())
        {
            for (int i = 0; i < article.getNbrTotalScreen(); i++)
            {
                Page page = article.getPage(context, i);
                if (page != null)
                {
                    _screens.add(page);
                }
            }
        }
        _layoutContainer = new LayoutContainer(context);
        addView(_layoutContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                if (Math.abs(velocityX) > Math.abs(velocityY))
                {
                    // A swipe to the left shows what lies on the right.
                    moveBy(velocityX < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }
        });
    }

    public void setListener(Listener listener)
    {
        _listener = listener;
    }

    @NonNull
    public AVEDocument getAveDocument()
    {
        return _document;
    }

    public String getReaderId()
    {
        return _readerId;
    }

    /**
     * @return the screen shown, or null before the first one
     */
    @Nullable
    public Page getCurrentPage()
    {
        return _currentIndex >= 0 && _currentIndex < _screens.size() ? _screens.get(_currentIndex) : null;
    }

    /**
     * @return the view of the screen shown
     */
    public LayoutContainer getLayoutContainer()
    {
        return _layoutContainer;
    }

    /**
     * @return whether the last move came from the user's touch
     */
    public boolean isUserMove()
    {
        return _userMove;
    }

    /**
     * Shows the screen at an index of the reading order.
     *
     * @return false when there is no such screen
     */
    public boolean showScreen(int index)
    {
        return showScreen(index, false);
    }

    /**
     * Shows the screen that holds a page position (the sub-page of a spread shows its spread).
     *
     * @return false when the location is not a page of this document
     */
    public boolean goTo(@Nullable ReaderLocation location)
    {
        if (!(location instanceof PagePositionLocation))
        {
            return false;
        }
        PagePositionLocation target = (PagePositionLocation) location;
        for (int i = 0; i < _screens.size(); i++)
        {
            Page screen = _screens.get(i);
            if (screen.getArticleIndex() == target.getArticleIndex() && screen.getIndexInArticle() == target.getIndexInArticle())
            {
                return showScreen(i, false);
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return _gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void onTap(float x, float y)
    {
        int width = getWidth();
        if (x < width / 4f)
        {
            moveBy(-1);
        }
        else if (x > width * 3 / 4f)
        {
            moveBy(1);
        }
        else if (_listener != null)
        {
            ReadingMotionDetectEvent readingMotion = null;
            if (getCurrentPage() != null)
            {
                Constants.Size padding = new Constants.Size();
                padding.width = _layoutContainer.getPaddingLeft();
                padding.height = _layoutContainer.getPaddingTop();
                readingMotion = ReadingMotionDetector.detectReadingMotion(_layoutContainer, _layoutContainer.getPageRect(),
                        new Constants.Point(x, y), padding);
            }
            _listener.onCenterTap(readingMotion);
        }
    }

    /**
     * Moves by screens on the screen's axis: +1 is the screen on the right, which comes before in
     * a right-to-left document.
     */
    private void moveBy(int delta)
    {
        int step = _document.isRightToLeftMode() ? -delta : delta;
        showScreen(_currentIndex + step, true);
    }

    private boolean showScreen(int index, boolean userMove)
    {
        if (index < 0 || index >= _screens.size())
        {
            return false;
        }
        _currentIndex = index;
        _userMove = userMove;
        final Page page = _screens.get(index);
        _layoutContainer.setPage(page, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        if (_listener != null)
        {
            _listener.onPageChanged(page, page.getArticleIndex(), page.getIndexInArticle());
        }
        final List<PagePositionLocation> visibleCells = new ArrayList<PagePositionLocation>();
        for (ReaderLocation location : page.getLocations())
        {
            if (location instanceof PagePositionLocation)
            {
                visibleCells.add((PagePositionLocation) location);
            }
        }
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnPageVisibleListener>(OnPageVisibleListener.class)
        {
            @Override
            public void dispatch(OnPageVisibleListener listener)
            {
                listener.onPageVisible(visibleCells, _document);
            }
        });
        return true;
    }
}
