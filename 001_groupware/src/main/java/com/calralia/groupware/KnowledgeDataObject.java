package com.calralia.groupware;

/**
 * Session state of the knowledge entry or knowledge folder being created or edited
 * ("knowledgedataobject"); the same data and rights maps as a BookmarksDataObject.
 */
public class KnowledgeDataObject extends BookmarksDataObject {
}
