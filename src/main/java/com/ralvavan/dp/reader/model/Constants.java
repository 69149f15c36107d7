package com.ralvavan.dp.reader.model;

/**
 * Document and reader kinds, the geometry value types of the reader model (coordinates are
 * doubles, relative rectangles go from 0 to 1) and small parsing helpers for document values.
 */
public class Constants
{
    /**
     * Kind of document found in a document folder.
     */
    public enum AVEDocumentType
    {
        AVEDocumentTypeUnknown,
        AVEDocumentTypePdf,
        AVEDocumentTypeMag
    }

    /**
     * Kind of reader (engine) that shows a document: the page reader of a Mag document, the PDF
     * reader, or the reflow article reader served as HTML.
     */
    public enum ReaderType
    {
        ReaderTypeMag,
        ReaderTypePdf,
        ReaderTypeReflowNextgen;

        /**
         * Reads a type name of the document manifest ("mag", "pdf", "reflowNextgen"), ignoring
         * case; null for an unknown name.
         */
        public static ReaderType fromName(String name)
        {
            for (ReaderType type : values())
            {
                if (type.name().substring("ReaderType".length()).equalsIgnoreCase(name))
                    return type;
            }
            return null;
        }
    }

    public static class Point implements Cloneable
    {
        public double x;
        public double y;

        public Point()
        {
        }

        public Point(double x, double y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public Object clone()
        {
            return new Point(x, y);
        }

        @Override
        public String toString()
        {
            return "(" + x + ", " + y + ")";
        }
    }

    public static class Size implements Cloneable
    {
        public double width;
        public double height;

        public Size()
        {
        }

        public Size(double width, double height)
        {
            this.width = width;
            this.height = height;
        }

        @Override
        public Object clone()
        {
            return new Size(width, height);
        }

        @Override
        public String toString()
        {
            return width + "x" + height;
        }
    }

    public static class Rect implements Cloneable
    {
        public Point origin = new Point();
        public Size size = new Size();

        public Rect()
        {
        }

        public Rect(double x, double y, double width, double height)
        {
            origin.x = x;
            origin.y = y;
            size.width = width;
            size.height = height;
        }

        /**
         * Copies the origin and size of the other rectangle into this one.
         */
        public void set(Rect other)
        {
            origin.x = other.origin.x;
            origin.y = other.origin.y;
            size.width = other.size.width;
            size.height = other.size.height;
        }

        /**
         * Writes the intersection of this rectangle and other INTO other; this rectangle is left
         * unchanged. When they do not overlap, other keeps a clamped origin and gets a zero size.
         */
        public void intersect(Rect other)
        {
            double left = Math.max(origin.x, other.origin.x);
            double top = Math.max(origin.y, other.origin.y);
            double right = Math.min(origin.x + size.width, other.origin.x + other.size.width);
            double bottom = Math.min(origin.y + size.height, other.origin.y + other.size.height);

            other.origin.x = left;
            other.origin.y = top;
            other.size.width = Math.max(0, right - left);
            other.size.height = Math.max(0, bottom - top);
        }

        /**
         * True when the point lies inside, the left and top edges included, the right and bottom
         * edges excluded.
         */
        public boolean contains(Point p)
        {
            return p.x >= origin.x && p.x < origin.x + size.width && p.y >= origin.y && p.y < origin.y + size.height;
        }

        public Point getCenter()
        {
            return new Point(origin.x + size.width / 2, origin.y + size.height / 2);
        }

        @Override
        public Object clone()
        {
            return new Rect(origin.x, origin.y, size.width, size.height);
        }

        @Override
        public String toString()
        {
            return "[" + origin + " " + size + "]";
        }

        /**
         * Reads "x y width height" (spaces or commas); null for a missing or malformed value.
         */
        public static Rect parse(String value)
        {
            if (value == null)
                return null;
            String[] parts = value.trim().split("[\\s,]+");
            if (parts.length != 4)
                return null;
            try
            {
                return new Rect(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
    }

    /**
     * Turns a document colour "#RRGGBBAA" (or "RRGGBBAA") into the "#AARRGGBB" form that
     * android.graphics.Color.parseColor reads; "#RRGGBB" and other forms are returned as they are.
     * For example "#FF000080" (half transparent red) gives "#80FF0000".
     */
    public static String RGBAtoARGB(String rgba)
    {
        if (rgba == null)
            return null;
        String hex = rgba.startsWith("#") ? rgba.substring(1) : rgba;
        if (hex.length() != 8)
            return rgba;
        return "#" + hex.substring(6, 8) + hex.substring(0, 6);
    }

    /**
     * Reads a document boolean: "1", "true" and "yes" (any case) are true; anything else,
     * including null, is false.
     */
    public static boolean parseBoolean(String value)
    {
        if (value == null)
            return false;
        String v = value.trim();
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }
}
