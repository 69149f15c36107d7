package com.ralvavan.dp.reader.sdk;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.ralvavan.dp.reader.ReaderActivity;

/**
 * The activity that hosts a reader, and hands out its services by slot: 0 navigator, 1 reader
 * manager, 2 search, 3 table of contents, 4 clippings, 6 event bus, 7 annotations, 8 document,
 * 9 user interface. The services are made once the document is open
 * ({@link #createReaderServices()}) and let go when the reader finishes
 * ({@link #releaseReaderServices()}).
 */
public abstract class AVEReaderContext extends AppCompatActivity
{
    public static final int SERVICE_NAVIGATOR = 0;
    public static final int SERVICE_READER_MANAGER = 1;
    public static final int SERVICE_SEARCH = 2;
    public static final int SERVICE_TABLE_OF_CONTENTS = 3;
    public static final int SERVICE_CLIPPING = 4;
    public static final int SERVICE_EVENT_BUS = 6;
    public static final int SERVICE_ANNOTATION = 7;
    public static final int SERVICE_DOCUMENT = 8;
    public static final int SERVICE_USER_INTERFACE = 9;

    private final SparseArray<ReaderService> _services = new SparseArray<ReaderService>();

    /**
     * @return the service of the slot, or null when the slot has none (or before the document is
     * open)
     */
    @Nullable
    public ReaderService getReaderService(int slot)
    {
        return _services.get(slot);
    }

    /**
     * Makes the services of every slot. The engine view must show the document already; the event
     * bus comes last, as it listens to the others.
     */
    protected void createReaderServices()
    {
        ReaderActivity container = (ReaderActivity) this;
        _services.put(SERVICE_USER_INTERFACE, new UserInterfaceServiceImpl(this));
        _services.put(SERVICE_NAVIGATOR, new NavigatorServiceImpl(container));
        _services.put(SERVICE_READER_MANAGER, new ReaderManagerServiceImpl());
        _services.put(SERVICE_SEARCH, new SearchServiceImpl());
        _services.put(SERVICE_TABLE_OF_CONTENTS, new TableOfContentsServiceImpl(container));
        _services.put(SERVICE_CLIPPING, new ClippingServiceImpl(container));
        _services.put(SERVICE_ANNOTATION, new AnnotationServiceImpl(container));
        _services.put(SERVICE_DOCUMENT, new DocumentServiceImpl(container));
        _services.put(SERVICE_EVENT_BUS, new EventBusServiceImpl(this));
    }

    /**
     * Tells every service that the reader finishes (the event bus first, while the services it
     * listens to are still there), then forgets them.
     */
    protected void releaseReaderServices()
    {
        ReaderService bus = _services.get(SERVICE_EVENT_BUS);
        if (bus != null)
        {
            bus.onReaderContextFinish();
        }
        for (int i = 0; i < _services.size(); i++)
        {
            ReaderService service = _services.valueAt(i);
            if (service != bus)
            {
                service.onReaderContextFinish();
            }
        }
        _services.clear();
    }

    /**
     * Sends an event of the event bus with the current location, if the bus is there.
     */
    protected void dispatchReaderEvent(int type, Object... args)
    {
        EventBusUtils.dispatchWithLocation(this, type, args);
    }
}
