/*
 * Shows one reflow article as an image and a name in a cell inflated from a layout, and reports
 * clicks to the listener the article carries, with the touch point in screen coordinates.
 * onFinishInflate binds the child views and installs both listeners, so updateView works only on
 * an inflated instance. The touch listener records where the press began, and the click listener
 * reads that position.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowNextgenArticleDTO;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class ReflowNextgenArticleCellView extends RelativeLayout {
    private SimpleDraweeView _articleImage;
    private TextView _articleName;
    private ReflowNextgenArticleDTO _article;
    /**
     * Press position relative to this view, saved on ACTION_DOWN and read on click.
     */
    private int _clickX;
    private int _clickY;

    public ReflowNextgenArticleCellView(Context context) {
        super(context);
    }

    public ReflowNextgenArticleCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowNextgenArticleCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReflowNextgenArticleCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The image comes from a local file path, and a null path or name clears the image or text. A
     * null article is stored but leaves the shown content unchanged.
     */
    public void updateView(ReflowNextgenArticleDTO article){
        _article = article;

        if (article != null){
            if (_article.getImagePath() != null){
                _articleImage.setImageURI(Uri.fromFile(new File(_article.getImagePath())));
            } else {
                _articleImage.setImageURI((Uri) null);
            }

            if (article.getName() != null){
                _articleName.setText(_article.getName());
            } else {
                _articleName.setText("");
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _articleImage = findViewById(R.id.article_img);
        _articleName = findViewById(R.id.article_name);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    _clickX = (int) event.getX();
                    _clickY = (int) event.getY();
                }

                // Returning false lets the event continue, so the click listener still fires.
                return false;
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_article.getListener() != null){
                    int[] xy = new int[2];
                    v.getLocationOnScreen(xy);
                    // Example: a view at screen position 100,400 pressed at 20,30 inside it gives
                    // 120,430.
                    Point clickPosition = new Point(xy[0] + _clickX, xy[1] + _clickY);
                    _article.getListener().onArticleClicked(_article, clickPosition);
                }
            }
        });
    }
}
