// Stand-in for the LikeButton library's view, which no registry here serves: a plain labelled
// box, red when liked and grey when not, that toggles on a tap and tells its OnLikeListener.
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class LikeButton extends TextView {

    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setLiked(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setLiked(!liked);
                if (listener == null) return;
                if (liked) listener.a(LikeButton.this);
                else listener.b(LikeButton.this);
            }
        });
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        setBackgroundColor(liked ? 0xFFE53935 : 0xFF9E9E9E);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }
}
