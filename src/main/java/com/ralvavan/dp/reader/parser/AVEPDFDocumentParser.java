package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a PDF document (a ".pdf" file, or the first such file of a folder, by name) into one
 * article with a page per PDF page, sized in PDF points. The pages have no image: the PDF reader
 * draws them from the file.
 */
public class AVEPDFDocumentParser extends AVEDocumentParser
{
    public AVEPDFDocumentParser(Context context, String documentPath, Options options)
    {
        super(context, documentPath, options);
    }

    /**
     * The PDF file of the document.
     */
    public File getPdfFile()
    {
        File file = new File(_documentPath);
        return file.isDirectory() ? findPdfFile(file) : file;
    }

    @Override
    public AVEDocument parseDocument() throws IOException
    {
        File pdf = getPdfFile();
        if (pdf == null || !pdf.isFile())
            throw new IOException("No PDF file at " + _documentPath);

        String folder = new File(_documentPath).isDirectory() ? _documentPath : pdf.getParent();
        AVEDocument document = new AVEDocument(_context, folder, Constants.AVEDocumentType.AVEDocumentTypePdf);
        String name = pdf.getName();
        document.setDocTitle(name.substring(0, name.length() - 4));

        Article article = new Article(document.getDocTitle());
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        try
        {
            renderer = new PdfRenderer(fd);
        }
        catch (IOException | RuntimeException e)
        {
            fd.close();
            throw e;
        }
        try
        {
            for (int i = 0; i < renderer.getPageCount(); i++)
            {
                PdfRenderer.Page pdfPage = renderer.openPage(i);
                try
                {
                    article.addPage(new Page(String.valueOf(i + 1), new Constants.Size(pdfPage.getWidth(), pdfPage.getHeight())));
                }
                finally
                {
                    pdfPage.close();
                }
            }
        }
        finally
        {
            renderer.close();
            fd.close();
        }
        document.addArticle(article);
        return document;
    }

    /**
     * The first ".pdf" file of the folder by name, or null.
     */
    static File findPdfFile(File folder)
    {
        File[] files = folder.listFiles();
        if (files == null)
            return null;
        Arrays.sort(files);
        for (File file : files)
        {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".pdf"))
                return file;
        }
        return null;
    }
}
