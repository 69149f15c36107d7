package com.ralvavan.utils.zave;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * {@link ZaveState} is the download record kept in an issue folder, in the file
 * {@value #FILE_NAME} (java.util.Properties): the parts of the zave, in order, and which of them
 * are already unpacked in the folder. It is what tells whether an issue, or its first part, is
 * downloaded, and what lets a download resume without knowing its source again.
 * <pre>
 * type=MULTIPART            (or SINGLEPART)
 * drm=...                   (the DRM given with the source, may be empty)
 * parts=2
 * part.0.resource=part1     (the part name, as the document names it)
 * part.0.url=http://...     (the archive URL)
 * part.0.size=12345         (the archive size in bytes, 0 when unknown)
 * part.0.done=true          (the archive is unpacked in the folder)
 * part.1....
 * </pre>
 */
class ZaveState {

    /** {String} The name of the state file in an issue folder. */
    static final String FILE_NAME = ".zave";

    private final File _folder;
    private String _type = ZaveDownloadManager.ZaveType.SINGLEPART.name();
    private String _drm = "";
    private final List<ZavePart> _parts = new ArrayList<ZavePart>();
    private final List<Boolean> _done = new ArrayList<Boolean>();

    ZaveState(File folder) {
        _folder = folder;
    }

    /**
     * Reads the state of a folder.
     *
     * @param folder {File} The issue folder.
     * @return {ZaveState} The state, or null when the folder holds no readable state.
     */
    static ZaveState load(File folder) {
        File file = new File(folder, FILE_NAME);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
        ZaveState state = new ZaveState(folder);
        state._type = properties.getProperty("type", state._type);
        state._drm = properties.getProperty("drm", "");
        int count;
        try {
            count = Integer.parseInt(properties.getProperty("parts", "0"));
        } catch (NumberFormatException e) {
            return null;
        }
        for (int i = 0; i < count; i++) {
            long size;
            try {
                size = Long.parseLong(properties.getProperty("part." + i + ".size", "0"));
            } catch (NumberFormatException e) {
                size = 0;
            }
            state._parts.add(new ZavePart(properties.getProperty("part." + i + ".resource", ""),
                    properties.getProperty("part." + i + ".url", ""), size));
            state._done.add(Boolean.parseBoolean(properties.getProperty("part." + i + ".done", "false")));
        }
        return state;
    }

    /**
     * Writes the state into its folder, through a temporary file renamed over the old one.
     */
    synchronized void save() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("type", _type);
        properties.setProperty("drm", _drm != null ? _drm : "");
        properties.setProperty("parts", String.valueOf(_parts.size()));
        for (int i = 0; i < _parts.size(); i++) {
            ZavePart part = _parts.get(i);
            properties.setProperty("part." + i + ".resource", part.getResource());
            properties.setProperty("part." + i + ".url", part.getUrl());
            properties.setProperty("part." + i + ".size", String.valueOf(part.getSize()));
            properties.setProperty("part." + i + ".done", String.valueOf(_done.get(i)));
        }
        if (!_folder.isDirectory() && !_folder.mkdirs()) {
            throw new IOException("Can't create " + _folder);
        }
        File tmp = new File(_folder, FILE_NAME + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            properties.store(out, "zave download state");
        } finally {
            out.close();
        }
        File file = new File(_folder, FILE_NAME);
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("Can't write " + file);
            }
        }
    }

    /**
     * Sets the parts to download. A part already unpacked under the same index and name stays done.
     */
    synchronized void setParts(List<ZavePart> parts, String type, String drm) {
        List<ZavePart> oldParts = new ArrayList<ZavePart>(_parts);
        List<Boolean> oldDone = new ArrayList<Boolean>(_done);
        _parts.clear();
        _done.clear();
        for (int i = 0; i < parts.size(); i++) {
            ZavePart part = parts.get(i);
            boolean done = i < oldParts.size() && oldDone.get(i) && oldParts.get(i).getResource().equals(part.getResource());
            _parts.add(part);
            _done.add(done);
        }
        _type = type;
        if (drm != null) {
            _drm = drm;
        }
    }

    synchronized List<ZavePart> getParts() {
        return new ArrayList<ZavePart>(_parts);
    }

    synchronized String getType() {
        return _type;
    }

    synchronized boolean isPartDone(int index) {
        return index >= 0 && index < _done.size() && _done.get(index);
    }

    synchronized void setPartDone(int index) {
        _done.set(index, Boolean.TRUE);
    }

    /**
     * @return {boolean} True when there is at least one part and every part is unpacked.
     */
    synchronized boolean isComplete() {
        if (_done.isEmpty()) {
            return false;
        }
        for (Boolean done : _done) {
            if (!done) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return {int} The weight of the unpacked parts, 0..100.
     */
    synchronized int getDoneProgress() {
        double[] weights = weights(_parts);
        double done = 0;
        for (int i = 0; i < _parts.size(); i++) {
            if (_done.get(i)) {
                done += weights[i];
            }
        }
        return (int) Math.round(done * 100);
    }

    /**
     * The share of each part in the whole download: by archive size when every size is known,
     * equal shares otherwise.
     */
    static double[] weights(List<ZavePart> parts) {
        double[] weights = new double[parts.size()];
        long total = 0;
        boolean sized = true;
        for (ZavePart part : parts) {
            if (part.getSize() <= 0) {
                sized = false;
            }
            total += part.getSize();
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] = sized && total > 0 ? (double) parts.get(i).getSize() / total : 1.0 / weights.length;
        }
        return weights;
    }
}
