/*
 * Combines ListItem and TypedItem into one type and adds no members.
 */
package com.fenvolin.jalbelor.video.center

interface VideoListItem : ListItem, TypedItem {


}
