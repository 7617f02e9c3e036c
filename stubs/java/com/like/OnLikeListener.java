// Stand-in for the LikeButton library's listener, which no registry here serves.
package com.like;

public interface OnLikeListener {

    /** The button became liked. */
    void a(LikeButton likeButton);

    /** The button became unliked. */
    void b(LikeButton likeButton);
}
