/*
 * Turns a request path into a linked chain of parent entity and id pairs, one per level above the
 * record, built recursively from the path's segments. Entities are looked up by segment alone, so
 * the chain is not checked against the registry's parent links.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a record sits in a path such as /requests/5/worklogs/7: its parent entity and id
 * (request 5), and the parent's own position (getGrandParentInfo) for deeper paths.
 */
public class NavigationInfo {

    private final Entity parentEntity;
    private final Long parentId;
    private final NavigationInfo grandParentInfo;

    public NavigationInfo(Entity parentEntity, Long parentId, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /**
     * Reads a path of segment/id pairs ("/accounts/4", "/requests/5/worklogs", "/udf_fields"). The
     * last segment is the record's own entity; the pairs before it give the parent chain. A segment
     * that names no registered entity gives a null entity at that level.
     */
    public static NavigationInfo fromPath(String path) {
        List<String> names = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        if (path != null) {
            // Empty pieces, from leading, trailing or doubled slashes, are skipped.
            for (String segment : path.split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                // A number counts as an id only right after a segment that has none yet. Any other
                // piece, including a second number in a row, becomes a new segment. For example,
                // "/requests/5/worklogs" gives names [requests, worklogs] and ids [5, null].
                if (!names.isEmpty() && ids.get(ids.size() - 1) == null && segment.matches("\\d+")) {
                    // A digit string beyond the range of long makes Long.valueOf throw
                    // NumberFormatException.
                    ids.set(ids.size() - 1, Long.valueOf(segment));
                } else {
                    names.add(segment);
                    ids.add(null);
                }
            }
        }
        // In the example above, index 1 gives parent requests with id 5 over an empty top level. A
        // null or empty path gives index -1.
        return build(names, ids, names.size() - 1);
    }

    /** The info of the record at position index: its parent is at index - 1. */
    private static NavigationInfo build(List<String> names, List<Long> ids, int index) {
        // Ends the chain with an empty info rather than null, so fromPath never returns null. Only
        // the outermost level's getGrandParentInfo is null.
        if (index < 1) {
            return new NavigationInfo(null, null, null);
        }
        Entity parent = Entity.getByAnyPathSegment(names.get(index - 1));
        return new NavigationInfo(parent, ids.get(index - 1), build(names, ids, index - 1));
    }

    @Override
    public String toString() {
        // Recursion stops at a level with no parent entity, so the empty top level is never
        // printed.
        return (parentEntity != null ? parentEntity.getName() : "-") + "/" + parentId + (grandParentInfo != null && grandParentInfo.parentEntity != null ? " under " + grandParentInfo : "");
    }
}
