package com.calralia.groupware;

/**
 * The handler of the forum/ pages that no other forum handler takes, for example a site given
 * with a prefix before "forum/forum". No page of the groupware leads there, so it does nothing
 * beyond Management.
 */
public class ForumManagement extends Management {
}
