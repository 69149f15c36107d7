/*
 * Displays one cell's image, and for parallax media adds a fixed image and/or HTML text layer over
 * a background image. The constructor inflates the layout and finds the cover view. Images are
 * requested by size, so cellViewUpdated only loads them once _viewSize is known. Before that it
 * just stores the item, and onMeasure replays the update with the measured size. Each load asks
 * CoverManager for a cache path and a remote path and passes both to a CacheSimpleDraweeView. A
 * click goes to the item's listener if one is set; otherwise it opens url or video links through
 * an intent.
 */
package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.cellview.ImageCellViewModel;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.List;

/**
 * Cell view displaying an image.
 *
 * Use {@link ImageCellView#ImageCellView(Context, Drawable)} constructor to define the placeholder drawable to be used in the contructed {@link CacheSimpleDraweeView}.
 */
public class ImageCellView extends GenericCellView<ImageCellViewModel> {

    private static final float WIDTH_COEFF_FOR_PARALLAX = 1.0f;

    /**
     * Last item passed to cellViewUpdated, kept so onMeasure can replay the update and the click
     * handler reads the current item.
     */
    private CellViewItem<ImageCellViewModel> _cellViewItem;

    /**
     * Starts at (0,0); onMeasure replaces it with the measured size, which is then the size
     * requested from CoverManager.
     */
    private Point _viewSize;
    /**
     * True until an update has run with a known size; cleared by whichever of cellViewUpdated or
     * onMeasure gets there first.
     */
    private boolean _needToUpdate = true;
    protected CacheSimpleDraweeView _coverView;
    protected CacheSimpleDraweeView _fixedImage;
    private FrameLayout _container;
    /**
     * May be null, in which case no placeholder is set on the cover view.
     */
    private Drawable _defaultImageDrawable;

    protected TextView _fixedText;

    public ImageCellView(Context context) {
        this(context, null);
    }

    public ImageCellView(Context context, Drawable defaultImageDrawable) {
        super(context);

        // Stored before buildUI because buildUI reads it to set the placeholder.
        _defaultImageDrawable = defaultImageDrawable;
        _viewSize = new Point(0, 0);

        buildUI();
    }

    /**
     * Build the view
     */
    protected void buildUI() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The two-argument inflate with a non-null root attaches the layout's views directly into
        // this view.
        inflater.inflate(R.layout.featured_item_pager_image_layout, this);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _container = (FrameLayout) findViewById(R.id.container);
        _coverView = (CacheSimpleDraweeView) findViewById(R.id.featured_item_image);

        if (_defaultImageDrawable != null) {
            // Wraps the placeholder so it is center-cropped like the loaded image.
            _coverView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(_defaultImageDrawable, ScalingUtils.ScaleType.CENTER_CROP));
        }
    }

    @Override
    public void cellViewUpdated(CellViewItem<ImageCellViewModel> cellViewItem) {

        //images are only loaded once the view size is known; otherwise onMeasure triggers the update later

        _cellViewItem = cellViewItem;

        // Either dimension counts as known, so (800, 0) passes. At (0, 0) only the item is stored,
        // and the load happens later from onMeasure.
        if (_viewSize.x > 0 || _viewSize.y > 0) {
            _needToUpdate = false;

            // With a null item nothing is loaded or cleared, and the current images stay on
            // screen.
            if (_cellViewItem != null) {

                // For link type none no click listener is set here.
                if (!FeaturedItemInfo.FeaturedItemLinkType.none.equals(_cellViewItem.getData().getMediaLinkType())) {

                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A cell listener takes priority over the built-in link handling
                            // below.
                            if (_cellViewItem.getCellViewListener() != null) {
                                _cellViewItem.getCellViewListener().onCellViewClick(_cellViewItem);
                            } else {
                                // Handle media link
                                Intent linkIntent = null;
                                if (FeaturedItemInfo.FeaturedItemLinkType.url.equals(_cellViewItem.getData().getMediaLinkType())) {
                                    linkIntent = new Intent(Intent.ACTION_VIEW);
                                    linkIntent.setData(Uri.parse(_cellViewItem.getData().getMediaLinkSrc()));
                                } else if (FeaturedItemInfo.FeaturedItemLinkType.video.equals(_cellViewItem.getData().getMediaLinkType())) {
                                    linkIntent = new Intent(Intent.ACTION_VIEW);
                                    linkIntent.setDataAndType(Uri.parse(_cellViewItem.getData().getMediaLinkSrc()), "video/*");
                                }

                                if (linkIntent != null) {
                                    // startActivity throws ActivityNotFoundException when no
                                    // installed app handles the intent; it is caught so the click
                                    // cannot crash the view.
                                    try {
                                        getContext().startActivity(linkIntent);
                                    } catch (ActivityNotFoundException e) {
                                        // No app can open this link; the click is ignored.
                                    }
                                }
                            }

                        }
                    });
                }

                // Fixed layers from the previous update are removed first, so repeated updates
                // never stack layers in _container.
                if (_fixedImage != null) {
                    _container.removeView(_fixedImage);
                    _fixedImage = null;
                }
                if (_fixedText != null) {
                    _container.removeView(_fixedText);
                    _fixedText = null;
                }

                // Only parallax and none media types load images; for any other type the cover
                // keeps whatever it showed before.
                if (_cellViewItem.getMediaType() == FeaturedItemInfo.FeaturedItemMediaType.parallax) {

                    //fixed parallax element can be an image or a html
                    List<String> parallaxedElementIdsImages = _cellViewItem.getData().getParallaxedElementIdsList();
                    String parallaxedElementHtml = _cellViewItem.getData().getParallaxedElementHtml();

                    //Fixed parallax image
                    if (parallaxedElementIdsImages != null && !parallaxedElementIdsImages.isEmpty()) {

                        //The size is the view size
                        String cacheImagePath = CoverManager.getInstance(getContext()).getImageURLFromCache(new Point(_viewSize.x, _viewSize.y), parallaxedElementIdsImages, null);
                        // getImageURLFromCache gives a path to try first and getImageURL the path
                        // to fetch; setImageUrl receives both.
                        String imagePath = CoverManager.getInstance(getContext()).getImageURL(new Point(_viewSize.x, _viewSize.y), parallaxedElementIdsImages, null);

                        // A new view is added on every update; fixed layers from a previous
                        // update were removed from _container above.
                        _fixedImage = new CacheSimpleDraweeView(getContext());

                        _fixedImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                        _fixedImage.setImageUrl(cacheImagePath, imagePath);
                        // Hidden until the background image's final frame arrives, so the overlay
                        // never shows over an empty cover.
                        _fixedImage.setVisibility(View.INVISIBLE);
                        _container.addView(_fixedImage);
                    }

                    //TextView
                    if (parallaxedElementHtml != null && !parallaxedElementHtml.isEmpty()) {

                        _fixedText = new TextView(getContext());
                        RelativeLayout.LayoutParams textViewHtmlLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        _fixedText.setLayoutParams(textViewHtmlLp);
                        _fixedText.setGravity(Gravity.CENTER);
                        // Html.fromHtml turns the markup into styled text for the TextView.
                        _fixedText.setText(Html.fromHtml(parallaxedElementHtml));
                        _fixedText.setVisibility(View.INVISIBLE);

                        _container.addView(_fixedText);
                    }

                    //Background parallax image
                    List<String> parallaxedImage = _cellViewItem.getData().getBackgroundImageIds();
                    // When the item has no background image ids, its media image ids are used as
                    // the parallax background.
                    if (parallaxedImage == null || parallaxedImage.isEmpty()) {
                        parallaxedImage = _cellViewItem.getData().getMediaImageIds();
                    }

                    String cacheImagePath = CoverManager.getInstance(getContext()).getImageURLFromCache(_viewSize, parallaxedImage, null);
                    // The remote request asks for an image filled to _viewSize in JPG format.
                    String imagePath = CoverManager.getInstance(getContext()).getImageURL(_viewSize, parallaxedImage, null, true, ConnectionHelper.KyashuOperation.FILL, ConnectionHelper.KyashuImageFormat.JPG);

                    //      Show the fixed image and text only once the background image is loaded
                    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(
                                String id,
                                @Nullable ImageInfo imageInfo,
                                @Nullable Animatable animatable) {
                            // A null imageInfo leaves the layers hidden. onFailure does nothing,
                            // so if the background fails to load the fixed layers stay invisible.
                            if (imageInfo != null) {
                                if (_fixedImage != null) {
                                    _fixedImage.setVisibility(View.VISIBLE);
                                }

                                if (_fixedText != null) {
                                    _fixedText.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {

                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {

                        }
                    };
                    // The listener is set before the URL so the final-image callback for this load
                    // is received.
                    _coverView.setControllerListener(controllerListener);
                    _coverView.setImageUrl(cacheImagePath, imagePath);
                } else if (_cellViewItem.getMediaType() == FeaturedItemInfo.FeaturedItemMediaType.none) {

                    String cacheImagePath = CoverManager.getInstance(getContext()).getImageURLFromCache(_viewSize, _cellViewItem.getData().getMediaImageIds(), null);
                    String imagePath = CoverManager.getInstance(getContext()).getImageURL(_viewSize, _cellViewItem.getData().getMediaImageIds(), null, true, ConnectionHelper.KyashuOperation.FILL, ConnectionHelper.KyashuImageFormat.JPG);

                    _coverView.setImageUrl(cacheImagePath, imagePath);
                }
            }

        }
    }

    @Override
    public void cellViewUpdatedTemp(CellViewItem<ImageCellViewModel> cellViewItem) {
        // Temporary updates are handled exactly like full updates.
        cellViewUpdated(cellViewItem);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A width of 0 defers the update to a later measure. The update runs once, then
        // _needToUpdate stays false.
        if (_needToUpdate && _cellViewItem != null && MeasureSpec.getSize(widthMeasureSpec) > 0) {
            // Height comes from the same measure pass and may be 0. Because width is already
            // positive, cellViewUpdated's size check still passes.
            _viewSize = new Point(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            _needToUpdate = false;

            // Replays the stored item now that the size is known. This is skipped if the item is
            // null or an update has already run.
            cellViewUpdated(_cellViewItem);
        }
    }
}
