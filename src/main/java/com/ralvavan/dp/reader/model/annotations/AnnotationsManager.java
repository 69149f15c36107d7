/*
 * Loads, holds and persists the bookmarks and notes of one document, and tells listeners about
 * each change. load fills an id-keyed map by converting each stored Record into an Annotation.
 * createBookmark and createNote build annotations that are kept and written only once passed to
 * save. save and deleteByID change the map and rewrite the whole file under the object lock, then
 * notify listeners outside it. The map stays empty until load has run, which isInitialized
 * reports.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the bookmarks and notes of one document on disk, in a JSON file of the app's files
 * folder named after the document path ("annotations/&lt;sha1 of the path&gt;.json"). Every
 * save or delete rewrites the file and then tells the listeners, on the caller's thread.
 */
public class AnnotationsManager
{
    private static final String TAG = AnnotationsManager.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Told when the annotations are loaded and on every change.
     */
    public interface AnnotationsModificationListener
    {
        void onLoaded();

        void onAnnotationUpdated(IAnnotation annotation, ModificationType type);
    }

    public enum ModificationType
    {
        /**
         * New when save receives an id not yet in the map, Updated when the id is already kept,
         * Deleted after a removal.
         */
        New,
        Updated,
        Deleted
    }

    /**
     * Stored form of an annotation.
     */
    static class Record
    {
        /**
         * Gson matches these field names to JSON keys, so renaming a field loses that value when
         * older files load. type holds the enum constant name, and the three location fields
         * flatten a ReaderLocation.
         */
        String id;
        String type;
        int locationType;
        String location;
        String readerId;
        String title;
        String text;
        String note;
        int color;
        long creationDate;
        long modificationDate;
        Map<String, String> metadata;
    }

    private File _file;
    private boolean _initialized;
    /**
     * Keyed by annotation id. Insertion order is kept, and putting an existing id does not move
     * it, which gives getAnnotations its order.
     */
    private Map<String, Annotation> _annotations = new LinkedHashMap<String, Annotation>();
    /**
     * Copy-on-write, so the notify loops can iterate while a listener adds or removes itself.
     */
    private List<AnnotationsModificationListener> _listeners = new CopyOnWriteArrayList<AnnotationsModificationListener>();

    public AnnotationsManager(Context context, String documentPath)
    {
        // The file name is the 40-hex-digit SHA-1 of the document path, so each path gets its own
        // file in the annotations folder of the app's private files directory.
        this(new File(new File(context.getFilesDir(), "annotations"), sha1(documentPath) + ".json"));
    }

    /**
     * A manager that keeps its annotations in the given file.
     */
    public AnnotationsManager(File file)
    {
        _file = file;
    }

    /**
     * Reads the file (a missing file gives no annotations), then tells the listeners onLoaded.
     */
    public void load()
    {
        synchronized (this)
        {
            // Clearing first makes a repeated load replace, not merge with, what is held.
            _annotations.clear();
            if (_file.exists())
            {
                InputStream is = null;
                try
                {
                    is = new FileInputStream(_file);
                    List<Record> records = new Gson().fromJson(IOUtils.toString(is, "UTF-8"), new TypeToken<List<Record>>(){}.getType());
                    // A null result from Gson leaves the map empty instead of failing.
                    if (records != null)
                    {
                        for (Record record : records)
                        {
                            Annotation annotation = fromRecord(record);
                            _annotations.put(annotation.getId(), annotation);
                        }
                    }
                }
                catch (Exception e)
                {
                    // On any failure the file is moved aside as "<name>.damaged", so the next
                    // write starts a new file and the unreadable content is kept. Annotations put
                    // before the failure stay in the map.
                    Log.e(TAG, "Can't read annotations from " + _file, e);
                    if (!_file.renameTo(new File(_file.getPath() + ".damaged")))
                        Log.e(TAG, "Can't keep aside " + _file);
                }
                finally
                {
                    IOUtils.closeQuietly(is);
                }
            }
            // Set even after a failure, so it means that load has run, not that the file was read.
            _initialized = true;
        }
        // Listeners run after the lock is released, so other threads are not blocked while they
        // work.
        for (AnnotationsModificationListener listener : _listeners)
            listener.onLoaded();
    }

    public boolean isInitialized()
    {
        return _initialized;
    }

    public void addModificationListener(AnnotationsModificationListener listener)
    {
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    public void removeModificationListener(AnnotationsModificationListener listener)
    {
        _listeners.remove(listener);
    }

    /**
     * A snapshot of all annotations, in creation order.
     */
    public synchronized Collection<IAnnotation> getAnnotations()
    {
        // The copy is taken under the lock, so later saves and deletes do not show in the returned
        // list.
        return Collections.unmodifiableList(new ArrayList<IAnnotation>(_annotations.values()));
    }

    /**
     * A new, not yet saved, bookmark.
     */
    public IAnnotation createBookmark(ReaderLocation location, String title, Map<String, String> metadata)
    {
        // A random UUID id is not in the map yet, so the first save of this annotation reports
        // New.
        Annotation annotation = new Annotation(UUID.randomUUID().toString(), IAnnotation.Type.BOOKMARK, location, System.currentTimeMillis());
        annotation._title = title;
        annotation._metadata = metadata;
        return annotation;
    }

    /**
     * A new, not yet saved, note.
     */
    public IAnnotation createNote(ReaderLocation location, String title, String text, Map<String, String> metadata)
    {
        Annotation annotation = new Annotation(UUID.randomUUID().toString(), IAnnotation.Type.NOTE, location, System.currentTimeMillis());
        annotation._title = title;
        annotation._note = text;
        annotation._metadata = metadata;
        return annotation;
    }

    /**
     * Adds the annotation, or stores its changes when it is already kept, writes the file and
     * tells the listeners (New or Updated).
     */
    public void save(IAnnotation annotation)
    {
        // Only Annotation objects from this package can be saved; any other IAnnotation
        // implementation throws ClassCastException here.
        Annotation target = (Annotation) annotation;
        ModificationType type;
        synchronized (this)
        {
            type = _annotations.containsKey(target.getId()) ? ModificationType.Updated : ModificationType.New;
            if (type == ModificationType.Updated)
                target._modificationDate = Math.max(System.currentTimeMillis(), target._creationDate);
            _annotations.put(target.getId(), target);
            // Writing inside the lock keeps the file in step with the map across threads. A failed
            // write is only logged, and the map keeps the change.
            write();
        }
        fire(target, type);
    }

    /**
     * Removes the annotation with the id, if kept.
     */
    public void deleteByID(String id)
    {
        Annotation removed;
        synchronized (this)
        {
            // An unknown id returns null, which skips both the write and the notification.
            removed = _annotations.remove(id);
            if (removed != null)
                write();
        }
        if (removed != null)
            fire(removed, ModificationType.Deleted);
    }

    /**
     * Removes the annotation; null is ignored.
     */
    public void delete(IAnnotation annotation)
    {
        if (annotation != null)
            deleteByID(annotation.getId());
    }

    /**
     * The bookmark at the location, or null.
     */
    public synchronized IAnnotation getBookmark(ReaderLocation location)
    {
        for (Annotation annotation : _annotations.values())
        {
            // Scans in map order, so when several bookmarks match, the earliest inserted one is
            // returned. An annotation without a location never matches.
            if (annotation.getType() == IAnnotation.Type.BOOKMARK && annotation.getLocation() != null && annotation.getLocation().equals(location))
                return annotation;
        }
        return null;
    }

    /**
     * True when one of the locations holds a bookmark.
     */
    public boolean isBookmarkedLocations(List<ReaderLocation> locations)
    {
        if (locations == null)
            return false;
        for (ReaderLocation location : locations)
        {
            // Each lookup takes the lock on its own, so a save made between two lookups may be
            // missed.
            if (getBookmark(location) != null)
                return true;
        }
        return false;
    }

    private void fire(IAnnotation annotation, ModificationType type)
    {
        for (AnnotationsModificationListener listener : _listeners)
            listener.onAnnotationUpdated(annotation, type);
    }

    /**
     * Writes all annotations to a temporary file that then replaces the file.
     */
    private void write()
    {
        // The whole map is rewritten on every change, so write time grows with the number of
        // annotations.
        List<Record> records = new ArrayList<Record>();
        for (Annotation annotation : _annotations.values())
            records.add(toRecord(annotation));
        File dir = _file.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();
        // Writing to a ".tmp" sibling first leaves the previous file whole if the write stops
        // partway.
        File tmp = new File(_file.getPath() + ".tmp");
        OutputStream os = null;
        try
        {
            os = new FileOutputStream(tmp);
            os.write(new Gson().toJson(records).getBytes(UTF8));
            // Closing before the rename flushes the bytes, and setting os to null keeps the
            // finally block from closing it a second time.
            os.close();
            os = null;
            // If the rename fails, the old file is deleted and the rename is tried once more. A
            // second failure becomes an IOException that is only logged.
            if (!tmp.renameTo(_file))
            {
                _file.delete();
                if (!tmp.renameTo(_file))
                    throw new IOException("Can't rename " + tmp + " to " + _file);
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Can't write annotations to " + _file, e);
        }
        finally
        {
            IOUtils.closeQuietly(os);
        }
    }

    private static Record toRecord(Annotation annotation)
    {
        Record record = new Record();
        record.id = annotation._id;
        record.type = annotation._type.name();
        // Without a location, the three location fields keep 0, null and null, and fromRecord then
        // rebuilds no location because location is null.
        if (annotation._location != null)
        {
            record.locationType = annotation._location.getLocationType();
            record.location = annotation._location.getLocation();
            record.readerId = annotation._location.getReaderId();
        }
        record.title = annotation._title;
        record.text = annotation._text;
        record.note = annotation._note;
        record.color = annotation._color;
        record.creationDate = annotation._creationDate;
        record.modificationDate = annotation._modificationDate;
        record.metadata = annotation._metadata;
        return record;
    }

    private static Annotation fromRecord(Record record)
    {
        ReaderLocation location = null;
        if (record.location != null)
        {
            // The stored type number selects the location object, then its string and reader id
            // are restored as toRecord read them.
            location = ReaderLocation.createReaderLocation(record.locationType);
            location.setLocation(record.location);
            location.setReaderId(record.readerId);
        }
        IAnnotation.Type type;
        try
        {
            // A null or unknown type name makes valueOf throw, so the annotation is kept as NONE
            // and the rest of the load goes on.
            type = IAnnotation.Type.valueOf(record.type);
        }
        catch (Exception e)
        {
            type = IAnnotation.Type.NONE;
        }
        Annotation annotation = new Annotation(record.id, type, location, record.creationDate);
        annotation._title = record.title;
        annotation._text = record.text;
        annotation._note = record.note;
        annotation._color = record.color;
        // Overrides the creation date that the constructor copied, so the stored modification date
        // is restored.
        annotation._modificationDate = record.modificationDate;
        annotation._metadata = record.metadata;
        return annotation;
    }

    private static String sha1(String value)
    {
        try
        {
            // String.valueOf turns a null path into "null", so a null path still maps to one fixed
            // file name.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(value).getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Rethrown unchecked so the constructors need not declare the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
