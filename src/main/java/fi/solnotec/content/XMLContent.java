package fi.solnotec.content;

import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Loads and holds a single XML document stored locally or at a particular URL.
 */
public class XMLContent extends Content
{
    private static final String TAG = "XmlContent";

    /** Parsed XML data. */
    protected Document mDocument = null;


    /**
     * Constructor for this class.
     *
     * @param containerManager Manager for all content at this level
     * @param uri Absolute path of the content
     * @param cacheFile Cache file. Can be null if caching is not desired or available.
     */
    public XMLContent(XMLContentManager containerManager, String uri, File cacheFile)
    {
        super(containerManager, uri, cacheFile);
    }

    /**
     * Checks if the content is ready to be used.
     * XML Content is ready when it has been downloaded and parsed into tree of objects.
     *
     * @return True if the content is ready; false otherwise
     */
    @Override
    public boolean isReady()
    {
        return mDocument != null;
    }

    /**
     * Returns parsed XML document. The caller must be prepared to handle a null value.
     *
     * @return XML document, or null
     */
    public Document getDocument()
    {
        return mDocument;
    }

	/**
	 * Handles XML data from network download or cache read.
	 * The byte array represents the full file contents.
	 *
     * @param bytes Contents of the file
	 */
    @Override
    protected boolean realize(byte[] bytes)
    {
        if (bytes != null)
        {
            try
            {
                mDocument = XmlUtil.parseXML(new ByteArrayInputStream(bytes));
            }
            catch (ParserConfigurationException ex)
            {
                Logger.logE(TAG, Log.getStackTraceString(ex));
                mDocument = null;
            }
            catch (Exception ex)
            {
                Logger.logE(TAG, Log.getStackTraceString(ex));
                mDocument = null;
            }

            return mDocument != null;
        }

        return false;
    }

    /**
     * Handles XML data from network download or cache read.
     *
     * @param file File on the file system, can be the same file as the cache file
     */
    @Override
    protected boolean realize(File file)
    {
        if (file != null)
        {
	        InputStream is = null;
	        try
            {
	            is = new BufferedInputStream(new FileInputStream(file));
                mDocument = XmlUtil.parseXML(is);
	        }
	        catch (ParserConfigurationException ex)
	        {
	            Logger.logE(TAG, Log.getStackTraceString(ex));
	            mDocument = null;
	        }
	        catch (Exception ex)
	        {
	            Logger.logE(TAG, Log.getStackTraceString(ex));
	            mDocument = null;
	        }
	        finally
	        {
	            if (is != null)
	            {
	                try {
                        is.close();
                    }
	                catch (IOException e)
                    {
                        Logger.logE(TAG, Log.getStackTraceString(e));
                    }
	            }
	        }

            return mDocument != null;
        }

        return false;
    }

    /**
     * Prepares this content for release.
     */
    @Override
    protected void unrealize()
    {
        // Remove references so that the memory can be freed
        mDocument = null;
    }


    /** Callback mechanism to update listeners on the status of the content. */
    @Override
    protected synchronized void notifyOnContentDownloadProgress(Object listener, int read, int total)
    {
        if (listener instanceof UpdateListener)
        {
            ((UpdateListener)listener).onXmlContentDownloadProgress(this, read, total);
        }
    }

    /** Callback mechanism to update listeners on the status of the content. */
    @Override
    protected synchronized void notifyOnContentDownloadRedirected(Object listener, String newUrl)
    {
        if (listener instanceof UpdateListener)
        {
            ((UpdateListener)listener).onXmlContentDownloadRedirected(this, newUrl);
        }
    }

    /** Callback mechanism to update listeners on the status of the content. */
    @Override
    protected synchronized boolean notifyOnContentDownloadReady(Object listener)
    {
        if (listener instanceof UpdateListener)
        {
            return ((UpdateListener)listener).onXmlContentDownloadReady(this);
        }

        return true;
    }

    /** Callback mechanism to update listeners on the status of the content. */
    @Override
    protected synchronized boolean notifyOnContentReady(Object listener)
    {
        if (listener instanceof UpdateListener)
        {
            return ((UpdateListener)listener).onXmlContentReady(this);
        }

        return true;
    }

    /** Callback mechanism to update listeners on the status of the content. */
    @Override
    protected synchronized boolean notifyOnContentRetrievalError(Object listener)
    {
        if (listener instanceof UpdateListener)
        {
            return ((UpdateListener)listener).onXmlContentRetrievalError(this);
        }

        return true;
    }


    /** Callback interface to update listeners on the status of the content. */
    public static interface UpdateListener
    {
        /** Callback method to signal that bytes from the network have been received. */
        void onXmlContentDownloadProgress(XMLContent content, int read, int total);
        /** Callback method to signal that the content has been redirected to a different URI. */
        void onXmlContentDownloadRedirected(XMLContent content, String newUrl);
        /** Callback method to signal that downloading the content is ready. */
        boolean onXmlContentDownloadReady(XMLContent content);
        /** Callback method to signal that the downloaded content has been processed and is ready to be used. */
        boolean onXmlContentReady(XMLContent content);
        /** Callback method to signal that the content retrieval has encountered an error. */
        boolean onXmlContentRetrievalError(XMLContent content);
    }
}
