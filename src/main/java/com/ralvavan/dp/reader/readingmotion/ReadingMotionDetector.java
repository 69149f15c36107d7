/*
 * Maps reading zones, which are stored as fractions of a page, onto an on-screen page rectangle
 * and finds the zone a view area or a touch point falls in. The rectangle overload picks the zone
 * with the largest share covered by the visible area, while the point overload picks a zone that
 * contains the point. Both overloads return an event holding the motion, the motion and zone
 * indexes and a target point, or null when nothing matches. A third method returns the scene id of
 * the first motion that has a zone under the point.
 */
package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;

import java.util.List;

abstract public class ReadingMotionDetector {

    private static final boolean DEBUG_ENABLE = true;
    private static final String LOG_TAG = ReadingMotionDetector.class.getSimpleName();

    /**
     * Returns null when no zone overlaps at all, because percent must rise above 0 for a zone to
     * be chosen.
     */
    public static ReadingMotionDetectEvent detectReadingMotion(LayoutContainer layoutContainer, Constants.Rect page, Constants.Rect zone, Constants.Size padding) {

        int indexDetectRM, indexDetectRZ;
        indexDetectRM = indexDetectRZ = -1;

        double lastPercent = 0;
        Constants.Point pTarget = new Constants.Point(0, 0);

        List<ReadingMotion> readingMotions = layoutContainer.getPageModel().getReadingMotions();

        int readingMotionsSize = readingMotions.size();

        // Two rectangles are reused across iterations. The intersect rectangle is reset from the
        // zone rectangle at the start of each pass, so changes made to it later in a pass do not
        // leak into the next one.
        Constants.Rect intersectRectRecycle = new Constants.Rect();
        Constants.Rect currentRMRectRecycle = new Constants.Rect();

        for (int indexRM = 0; indexRM < readingMotionsSize; indexRM++) {
            ReadingMotion readingMotion = readingMotions.get(indexRM);

            int readingZonesSize = readingMotion.getReadingZones().size();

            for (int indexRZ = 0; indexRZ < readingZonesSize; indexRZ++) {
                final ReadingZone readingZone = readingMotion.getReadingZones().get(indexRZ);

                // Zone fractions are scaled by the page size and offset by its origin. For
                // example, page origin (100,50) with size 1000x800 and zone (0.1,0.2,0.5,0.25)
                // give a rectangle at (200,210) of size 500x200.
                currentRMRectRecycle.origin.x = page.origin.x + readingZone.getZone().origin.x * page.size.width;
                currentRMRectRecycle.origin.y = page.origin.y + readingZone.getZone().origin.y * page.size.height;
                currentRMRectRecycle.size.width = readingZone.getZone().size.width * page.size.width;
                currentRMRectRecycle.size.height = readingZone.getZone().size.height * page.size.height;

                intersectRectRecycle.set(currentRMRectRecycle);
                zone.intersect(intersectRectRecycle);

                // percent is the share of the zone's own area left in the intersect rectangle.
                // With the zone above and an overlap of 250x200, 50000/100000*100 gives 50.
                // Because of the strict >, the earlier zone wins a tie.
                double percent = ((intersectRectRecycle.size.width * intersectRectRecycle.size.height) / (currentRMRectRecycle.size.width * currentRMRectRecycle.size.height)) * 100;

                if (percent > lastPercent) {
                    lastPercent = percent;
                    indexDetectRM = indexRM;
                    indexDetectRZ = indexRZ;

                    // The target is taken before the shift below, so it stays in the same
                    // coordinates as page and zone.
                    pTarget = intersectRectRecycle.getCenter();

                    intersectRectRecycle.origin.x = intersectRectRecycle.origin.x - page.origin.x + padding.width;
                    intersectRectRecycle.origin.y = intersectRectRecycle.origin.y - page.origin.y + padding.height;
                    // The rectangle is moved to page-relative coordinates plus padding for debug
                    // drawing. It is cloned because the same object is reused in the next pass.
                    layoutContainer.setDebugReadingMotion((Constants.Rect) intersectRectRecycle.clone());
                }
            }
        }

        ReadingMotionDetectEvent rmDetectEvent = null;

        if ((indexDetectRM != -1 && indexDetectRZ != -1)) {
            layoutContainer.invalidate();
            ReadingMotion readingMotion = readingMotions.get(indexDetectRM);
            rmDetectEvent = createReadingMotionDetectEvent(layoutContainer, pTarget, indexDetectRM, indexDetectRZ, readingMotions.get(indexDetectRM));
        }

        return rmDetectEvent;
    }

    /**
     * The zone rectangle here includes the padding offset, so p is expected in the same padded
     * space. Later matches overwrite earlier ones, so the last zone containing p wins, and a null
     * motion list yields null.
     */
    public static ReadingMotionDetectEvent detectReadingMotion(LayoutContainer layoutContainer, Constants.Rect page, Constants.Point p, Constants.Size padding) {

        int indexDetectRM, indexDetectRZ;
        indexDetectRM = indexDetectRZ = -1;

        int indexRM = 0;
        int indexRZ = 0;

        List<ReadingMotion> readingMotions = layoutContainer.getPageModel().getReadingMotions();

        Constants.Rect detectRMRect = new Constants.Rect();

        if (readingMotions != null) {

            for (ReadingMotion readingMotion : readingMotions) {

                if (readingMotion != null && readingMotion.getReadingZones() != null) {

                    for (ReadingZone readingZone : readingMotion.getReadingZones()) {

                        detectRMRect.origin.x = page.origin.x + readingZone.getZone().origin.x * page.size.width + padding.width;
                        detectRMRect.origin.y = page.origin.y + readingZone.getZone().origin.y * page.size.height + padding.height;
                        detectRMRect.size.width = readingZone.getZone().size.width * page.size.width;
                        detectRMRect.size.height = readingZone.getZone().size.height * page.size.height;

                        if (detectRMRect.contains(p)) {
                            indexDetectRM = indexRM;
                            indexDetectRZ = indexRZ;
                        }

                        indexRZ++;
                    }
                }

                // indexRZ counts within one motion only. indexRM also advances for null motions,
                // so it keeps matching list positions.
                indexRZ = 0;
                indexRM++;
            }
        }

        ReadingMotionDetectEvent rmDetectEvent = null;

        if ((indexDetectRM != -1 && indexDetectRZ != -1)) {
            layoutContainer.invalidate();

            rmDetectEvent = createReadingMotionDetectEvent(layoutContainer, p, indexDetectRM, indexDetectRZ, readingMotions.get(indexDetectRM));
        }

        return rmDetectEvent;
    }

    public static String detectSceneId(LayoutContainer layoutContainer, Constants.Rect page, Constants.Point p, Constants.Size padding) {
        String sceneId = null;

        // Reads motions through getPage, not getPageModel as the detect methods do.
        List<ReadingMotion> readingMotions = layoutContainer.getPage().getReadingMotions();

        Constants.Rect tempRect;

        for (ReadingMotion readingMotion : readingMotions) {

            for (ReadingZone readingZone : readingMotion.getReadingZones()) {

                tempRect = new Constants.Rect(page.origin.x + readingZone.getZone().origin.x * page.size.width + padding.width, page.origin.y + readingZone.getZone().origin.y
                        * page.size.height + padding.height, readingZone.getZone().size.width * page.size.width, readingZone.getZone().size.height * page.size.height);

                if (tempRect.contains(p)) {
                    // The scene id always comes from the motion's first zone, whichever of its
                    // zones held the point.
                    sceneId = readingMotion.getReadingZones().get(0).getSceneID();
                    break;
                }
            }

            // Stops the outer loop too, so the first motion in list order wins.
            if (sceneId != null) {
                break;
            }
        }

        return sceneId;
    }

    public static ReadingMotionDetectEvent createReadingMotionDetectEvent(LayoutContainer layoutContainer, Constants.Point pTarget, int indexRM, int indexRZ,
                                                                          ReadingMotion readingMotion) {

        ReadingMotionDetectEvent rmDetectEvent;
        rmDetectEvent = new ReadingMotionDetectEvent(layoutContainer);

        rmDetectEvent.setPTarget(pTarget);
        rmDetectEvent.setIndexRM(indexRM);
        rmDetectEvent.setIndexRZ(indexRZ);
        rmDetectEvent.setReadingMotion(readingMotion);

        return rmDetectEvent;
    }

}
