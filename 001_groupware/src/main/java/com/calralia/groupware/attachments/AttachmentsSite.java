/*
 * Lists the attachments of one AttachedTo owner as an HTML page and applies the create, delete,
 * paging and sorting requests sent by that page. updateDatabase stores or removes attachments, and
 * updateDisplay changes the page size, offset and sort order. renderAttachments hands a template
 * to TemplateParser with this object as tag filler, so replace supplies each tag's text. The
 * sorted id list is cached in attachmentIds and set to null after any change that makes it stale.
 * actual holds the last loaded attachment, so the several tags of one row load it from the
 * database once.
 */
package com.calralia.groupware.attachments;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.html.Formatting;
import com.calralia.tools.html.HTMLTools;
import com.calralia.tools.logging.Log;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttachmentsSite extends TagFillerAdapter {
	
	public static final String SITE_TEMPLATE = "attachments/attachments.htm";
	
	private static final String FIELD_FILENAME = "filename";
	private static final String FIELD_MIMETYPE = "mimetype";
	private static final String FIELD_FILESIZE = "size";
	private static final String FIELD_LASTMODIFIED = "lastmodified";
	
	private static final String SORT_ASCENDING = "ascending";
	private static final String SORT_DESCENDING = "descending";
	
	/**
	 * Maps the sort names sent by the page to Attachment fields for db.list; a name not in this
	 * map gives a null field.
	 */
	private static Map fieldNameToField = new Hashtable(4);
	static {
		fieldNameToField.put(FIELD_FILENAME, Attachment.FIELD_FILENAME);
		fieldNameToField.put(FIELD_MIMETYPE, Attachment.FIELD_MIMETYPE);
		fieldNameToField.put(FIELD_FILESIZE, Attachment.FIELD_SIZE);
		fieldNameToField.put(FIELD_LASTMODIFIED, Attachment.FIELD_LASTMODIFIED);
	}
	
	private static final String ERROR_CREATE = "attachments_create_error";
	private static final String ERROR_DELETE = "attachments_delete_error";
    private static final String ERROR_DB = "attachments_database_error";
	
	private AttachedTo at;
	private Connection con;
	private AttachmentsDatabase db;
	/**
	 * Cached ids in the current sort order; null means getSortedAttachmentIds must query again.
	 */
	private List attachmentIds;
	/**
	 * Last attachment loaded by getAttachment, reused while tags keep asking for the same id.
	 */
	private Attachment actual;
	private String errorCode;
	private boolean modifiable;
	private TemplateParser tp;
	private String language;
	private int entriesOnSite;
	private int skipEntries;
	private String sorting;
	private String sortingDirection;
	private String formName;
	private FormatDate fd;
	private String url;
	private String nasId;
	
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Resets the fields to their defaults and closes the AttachmentsDatabase; the Connection
	 * reference is only dropped here.
	 */
	public void close() {
		nasId = null;
		url = null;
		fd = null;
		formName = null;
		skipEntries = 0;
		entriesOnSite = 0;
		language = "EN";
		tp = null;
		errorCode = null;
		actual = null;
		attachmentIds = null;
		if ( db != null ) db.close();
		db = null;
		con = null;
		at = null;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public int getEntriesOnSite() {
		return entriesOnSite;
	}
	
	public void setEntriesOnSite(int entriesOnSite) {
		this.entriesOnSite = entriesOnSite;
	}
	
	public void setFormName(String formName) {
		this.formName = formName;
	}
	
	/**
	 * Defaults are 10 entries per page, the first page, sorting by last modified ascending, and
	 * form "forms[0]".
	 */
	public AttachmentsSite(AttachedTo at, Connection con, boolean modifiable, String url, String nasId) {
		this.at = at;
		this.con = con;
		this.db = new AttachmentsDatabase(this.con);
		this.attachmentIds = null;
		this.actual = null;
		this.errorCode = null;
		this.modifiable = modifiable;
		this.tp = null;
		this.language = "EN";
		this.entriesOnSite = 10;
		this.skipEntries = 0;
		this.sorting = FIELD_LASTMODIFIED;
		this.sortingDirection = SORT_ASCENDING;
		this.formName = "forms[0]";
		this.fd = null;
		this.url = url;
		this.nasId = nasId;
	}
	
	/**
	 * A create and a delete can both run in one call. The result is false if either fails, and
	 * errorCode then holds the text GlobalConfig gives for the language plus a suffix, e.g. "EN" +
	 * "attachments_create_error".
	 */
	public boolean updateDatabase(Map values) {
		boolean successfull = true;
		if ( values.containsKey("createAttachment") ) {
			// NAS_FILE_UPLOAD_NAME is read as the path of the uploaded file, so all three keys
			// must be present before anything is written.
			if ( values.containsKey("filename") && values.containsKey("filename_MIME_TYPE") && values.containsKey("NAS_FILE_UPLOAD_NAME") ) {
				Attachment create = new Attachment(at);
				create.filename = (String)values.get("filename");
				create.lastmodified = new Date();
				create.mimetype = (String)values.get("filename_MIME_TYPE");
				try {
					InputStream is = new FileInputStream((String)values.get("NAS_FILE_UPLOAD_NAME"));
					try {
						// The content is saved before db.store, so an IOException here means no
						// database row is written; an SQLException from store comes after the
						// content was saved.
						AttachmentsDatabase.saveAttachment(create, is);
					} finally {
						is.close();
					}
					db.store(create);
					// Clearing the cache makes the next render list the new attachment.
					attachmentIds = null;
				} catch (IOException ie) {
					Log.error("Error while writing attachment to file storage", ie);
					errorCode = GlobalConfig.getCode(language+ERROR_CREATE);
					successfull = false;
				} catch (SQLException se) {
					errorCode = GlobalConfig.getCode(language+ERROR_CREATE);
					Log.error("Error while storing the attachment into the database", se);
					successfull = false;
				}
			} else {
				Log.error("Filename or Mimetype of attachment is missing. Creation aborted!");
				errorCode = GlobalConfig.getCode(language+ERROR_CREATE);
				successfull = false;
			}
		}
		if ( values.containsKey("deleteAttachment") && values.containsKey("deleteAttachmentId") ) {
			// collect the base id plus the numbered ids deleteAttachmentId0, deleteAttachmentId1, ...
			Set del = new HashSet();
			del.add(Long.decode((String)values.get("deleteAttachmentId")));
			for (int im = 0; values.containsKey("deleteAttachmentId"+String.valueOf(im)) ; im++) {
				del.add(Long.decode((String)values.get("deleteAttachmentId"+String.valueOf(im))));
			}
			// The cache is cleared before deleting, so a deletion that stops halfway still forces
			// a reload.
			attachmentIds = null;
			try {
				Iterator iter = del.iterator();
				// The first exception ends the loop; ids deleted before it stay deleted and the
				// rest are left.
				while (iter.hasNext()) {
					db.delete(((Long)iter.next()).longValue(), at);
				}
			} catch (SQLException se) {
				errorCode = GlobalConfig.getCode(language+ERROR_DELETE);
				Log.error("Error while deleting the attachment from the database!", se);
				successfull = false;
			} catch (IOException ie) {
				errorCode = GlobalConfig.getCode(language+ERROR_DELETE);
				Log.error("Error while deleting attachment from file storage!", ie);
				successfull = false;
			} catch (AttachmentNotFoundException afne) {
				errorCode = GlobalConfig.getCode(language+ERROR_DELETE);
				Log.error("Error while deleting the attachment from the database!", afne);
				successfull = false;
			}
		}
		return successfull;
	}
	
	public String getErrorMessage() {
		return errorCode;
	}
	
	public void updateDisplay(Map values) {
		// A new page size makes HTMLTools correct the offset against the current number of
		// attachments.
		if ( values.containsKey("EntriesOnSite") ) {
			int newEntriesOnSite = Integer.parseInt((String)values.get("EntriesOnSite"));
			if ( newEntriesOnSite != entriesOnSite ) {
				entriesOnSite = newEntriesOnSite;
				skipEntries = HTMLTools.correctSkipEntries(skipEntries, entriesOnSite, getSortedAttachmentIds().size());
			}
		}
		// Applied after the page size, so an explicit offset in the same request replaces the
		// corrected one.
		if ( values.containsKey("AttachmentsSkipEntries") ) {
			skipEntries = Integer.parseInt((String)values.get("AttachmentsSkipEntries"));
		}
		if ( values.containsKey("AttachmentsSorting") ) {
			// A new sort field or direction invalidates the cached order.
			sorting = (String)values.get("AttachmentsSorting");
			attachmentIds = null;
		}
		if ( values.containsKey("AttachmentsSortingDirection") ) {
			sortingDirection = (String)values.get("AttachmentsSortingDirection");
			attachmentIds = null;
		}
	}
	
	public void renderAttachments(OutputStream out, File f) throws IOException {
		// TemplateParser gets ISO-8859-1 and UTF-8 as its encodings. The repeat blocks read next
		// are used by the ListOfAttachments tag.
		tp = new TemplateParser("ISO-8859-1", "UTF-8", f, out);
		tp.readRepeats();
		Object[] data = new Object[1];
		// Slot 0 carries the current row index to replace; page-level tags see 0.
		data[0] = new Integer(0);
		tp.parse(this, data);
		tp.close();
		tp = null;
	}

    /**
     * Tags not handled here yield an empty string. Per-row tags use the index in objs[0] to pick
     * an id from the sorted list.
     */
    public String replace(String tag, Object data) {
		Object[] objs = (Object[])data;
		int actual = ((Integer)objs[0]).intValue();
		String retval = "";
		if ( "NumberOfAttachments".equals(tag) ) {
			retval = String.valueOf(getSortedAttachmentIds().size());
		} else if ( "SiteSelector".equals(tag) ) {
			retval = HTMLTools.getHTMLIndexString(formName, "AttachmentsSkipEntries", nasObject.imgDir+"preview.png", nasObject.imgDir+"next.png", "|", getSkipEntries(), getEntriesOnSite(), getSortedAttachmentIds().size());
		} else if ( "AttachmentsSkipEntries".equals(tag) ) {
			retval = String.valueOf(skipEntries);			
		} else if ( "NumberOfEntriesOnSite".equals(tag) ) {
			retval = HTMLTools.getRowSelection(getEntriesOnSite(), GlobalConfig.getCode(language+"entries"));
		} else if ( "AttachmentsSorting".equals(tag) ) {
			retval = TagConvert.removeSpecialTags(sorting);
		} else if ( "AttachmentsSortingDirection".equals(tag) ) {
			retval = TagConvert.removeSpecialTags(sortingDirection);
		} else if ( "ListOfAttachments".equals(tag) ) {
			// With skipEntries 10 and entriesOnSite 10, 25 ids render rows 10 to 19 and 15 ids
			// render rows 10 to 14. Even indices use repeat "row1" and odd ones "row2", so row
			// styles alternate.
			for (int i = skipEntries; i < skipEntries+entriesOnSite && i < getSortedAttachmentIds().size(); i++) {
				Iterator lines = tp.getRepeat("row"+String.valueOf(i%2+1)).iterator();
				while (lines.hasNext()) {
					try {
						// The index is written into the shared array before each line is parsed,
						// so the row tags inside refer to row i.
						objs[0] = new Integer(i);
						tp.parse(this, (String)lines.next(), objs);
					} catch (IOException e) {
						Log.error("Error while rendering list of attachments", e);
					}
				}
			}
		} else if ( "AttachmentViewURL".equals(tag) ) {
			// Builds a script link that fills the form's SITE, attachmentId and downloadAction
			// fields and submits it; "show" here, "save" in the download tag. If the attachment
			// cannot be loaded the tag stays empty.
			Attachment a = getAttachment(((Long)getSortedAttachmentIds().get(actual)).longValue());
			if ( a != null ) {
				retval = "javascript:document."+formName+".SITE.value='attachments/download';"
					+"document."+formName+".attachmentId.value='"+a.id+"';"
					+"document."+formName+".downloadAction.value='show';"
					+"document."+formName+".submit();";
			}
		} else if ( "AttachmentDownloadURL".equals(tag) ) {
			Attachment a = getAttachment(((Long)getSortedAttachmentIds().get(actual)).longValue());
			if ( a != null ) {
				retval = "javascript:document."+formName+".SITE.value='attachments/download';"
					+"document."+formName+".attachmentId.value='"+a.id+"';"
					+"document."+formName+".downloadAction.value='save';"
					+"document."+formName+".submit();";
			}
		} else if ( "AttachmentFilename".equals(tag) ) {
			Attachment a = getAttachment(((Long)getSortedAttachmentIds().get(actual)).longValue());
			if ( a != null ) {
				retval = TagConvert.removeSpecialTags(a.filename);
			}
		} else if ( "AttachmentMimetype".equals(tag) ) {
			Attachment a = getAttachment(((Long)getSortedAttachmentIds().get(actual)).longValue());
			if ( a != null ) {
				retval = TagConvert.removeSpecialTags(a.mimetype);
			}
		} else if ( "AttachmentFilesize".equals(tag) ) {
			Attachment a = getAttachment(((Long)getSortedAttachmentIds().get(actual)).longValue());
			if ( a != null ) {
				retval = Formatting.formatFileSize(a.size, language);
			}
		} else if ( "AttachmentLastmodified".equals(tag) ) {
			Attachment a = getAttachment(((Long)getSortedAttachmentIds().get(actual)).longValue());
			if ( a != null ) {
				// The formatter is built on first use from the current language.
				retval = getDateFormatting().formatDateFromPostgres( a.lastmodified, false);
			}
		} else if ( "AttachmentId".equals(tag) ) {
			Attachment a = getAttachment(((Long)getSortedAttachmentIds().get(actual)).longValue());
			if ( a != null ) {
				retval = String.valueOf(a.id);
			}
		} else if ( "AttachmentsFormName".equals(tag) ) {
			retval = formName;
		} else if ( "URL".equals(tag) ) {
			retval = url;
		} else if ( "NAS_ID".equals(tag) ) {
			retval = nasId;
		} else if ( "AttachmentModifiable".equals(tag) ) {
			// Read-only sites get "disabled" so the template can place it inside form controls;
			// modifiable sites get an empty string.
			if ( !modifiable ) retval = "disabled";
		}
		return retval;	
    }
	
	private int getSkipEntries() {
		return skipEntries;
	}
	
	/**
	 * On an SQLException errorCode is set, the cache stays null and an empty list is returned, so
	 * the next call queries again.
	 */
	private List getSortedAttachmentIds() {
		if ( attachmentIds == null ) {
			try {
				// A true third argument asks for ascending order; any direction other than
				// "ascending" counts as descending.
				attachmentIds = db.list(at, (Field)fieldNameToField.get(sorting), SORT_ASCENDING.equals(sortingDirection));
			} catch (SQLException se) {
				errorCode = GlobalConfig.getCode(language+ERROR_DB);
				Log.error("Error while getting list of attachments from database!", se);
			}
		}
		return attachmentIds != null ? attachmentIds : Collections.EMPTY_LIST;
	}
	
	private Attachment getAttachment(long id) {
		// Loads from the database only when the id differs from the cached one. A failed load
		// leaves actual null, so callers get null and the next call retries.
		if ( actual == null || id != actual.id) {
			actual = null;
			try {
				actual = db.get(id, at);
			} catch (SQLException se) {
				Log.error("Error while getting attachment from database!", se);
			} catch (AttachmentNotFoundException afne) {
				Log.error("Error while getting attachment from database!", afne);
			}
		}
		return actual;
	}
	
	private FormatDate getDateFormatting() {
		// Built once; a later setLanguage does not change an existing formatter until close resets
		// fd.
		if ( fd == null ) {
			fd = new FormatDate(language, language);
		}
		return fd;
	}
	
}
