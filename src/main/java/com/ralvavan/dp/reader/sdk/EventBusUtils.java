/*
 * Static helpers that find the event bus in a reader context and forward events through its
 * dispatchWithLocation. A call is dropped when no bus service is registered.
 */
package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class EventBusUtils
{
    /********************************************************************/
    /**                     PUBLIC CLASS                               **/
    /********************************************************************/

    public static void dispatchWithLocation(AVEReaderContext ctx, int type, Object... args)
    {
        // Cast to EventBusServiceImpl because EventBusService does not declare
        // dispatchWithLocation.
        EventBusServiceImpl svc = (EventBusServiceImpl)ctx.getReaderService(AVEReaderContext.SERVICE_EVENT_BUS);
        if (svc != null)
        {
            svc.dispatchWithLocation(type, args);
        }
    }

    public static void dispatchLEEvent(AVEReaderContext ctx, int type, LayoutElementDescription le, Object... args)
    {
        // the layout element id is prepended as tracking id
        Object[] allargs = new Object[args.length + 1];
        allargs[0] = le.getID();
        // Example: args (3, true) become (id, 3, true).
        System.arraycopy(args, 0, allargs, 1, args.length);
        EventBusServiceImpl svc = (EventBusServiceImpl)ctx.getReaderService(AVEReaderContext.SERVICE_EVENT_BUS);
        if (svc != null)
        {
            svc.dispatchWithLocation(type, allargs);
        }
    }
}
