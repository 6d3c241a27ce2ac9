/*
 * Document holding a list of posts; Type names two kinds.
 */
package com.sollavo.core.models;

import java.util.List;

public class PostsModel extends Model {
    public enum Type { VIDEOS, SHOWS }

    private List<PostModel> posts;

    public List<PostModel> getPosts() { return posts; }
}
