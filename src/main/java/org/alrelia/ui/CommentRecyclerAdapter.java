package org.alrelia.ui;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;

import org.alrelia.R;
import org.alrelia.utils.AppInterface;
import org.alrelia.utils.Constants;
import org.json.JSONObject;

/**
 * Comment list of a news item, newest first. A comment is a JSON object with "id", "user_id",
 * "login", "text", "timestamp" (Unix seconds) and, for a reply, "reply_user_login". Positions
 * follow the order of the held items, whatever their keys.
 */
public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentRecyclerAdapter.CommentViewHolder> {

    private SparseArray<JSONObject> items;
    /**
     * The item's comment status: 0 and 3 are open and offer a reply on each comment; 1 (closed)
     * lists them without it.
     */
    private final int commentStatus;
    private AppInterface.OnCommentReplyClickListener mCommentReplyClickListener;

    public CommentRecyclerAdapter(SparseArray<JSONObject> items, int commentStatus) {
        this.items = items;
        this.commentStatus = commentStatus;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        JSONObject comment = items.valueAt(position);

        holder.login.setText(comment.optString("login"));
        holder.text.setText(comment.optString("text"));

        try {
            holder.date.setText(Constants.formatToYesterdayOrToday(comment.optString("timestamp")));
        } catch (ParseException | NumberFormatException e) {
            holder.date.setText("");
            e.printStackTrace();
        }

        String replyToLogin = comment.optString("reply_user_login");
        if (!replyToLogin.isEmpty()) {
            holder.replyTo.setText(holder.replyTo.getContext().getString(R.string.comment_reply_to, replyToLogin));
            holder.replyTo.setVisibility(View.VISIBLE);
        } else {
            holder.replyTo.setVisibility(View.GONE);
        }

        holder.replyBtn.setVisibility((commentStatus == 0 || commentStatus == 3) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SparseArray<JSONObject> getItems() {
        return items;
    }

    /**
     * The list becomes the first array's comments followed by the second's: a next page goes
     * after the loaded ones, a new comment ahead of them.
     */
    public void addItems(SparseArray<JSONObject> first, SparseArray<JSONObject> second) {
        SparseArray<JSONObject> result = new SparseArray<>(first.size() + second.size());
        for (int i = 0; i < first.size(); i++) {
            result.append(result.size(), first.valueAt(i));
        }
        for (int i = 0; i < second.size(); i++) {
            result.append(result.size(), second.valueAt(i));
        }
        items = result;
    }

    /**
     * The timestamp of the last (oldest) comment, the cursor for the next page; "" with no
     * comments.
     */
    public String getLastCommentDate() {
        if (items.size() == 0) {
            return "";
        }
        return items.valueAt(items.size() - 1).optString("timestamp");
    }

    public void setOnItemTapListener(AppInterface.OnCommentReplyClickListener listener) {
        mCommentReplyClickListener = listener;
    }

    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView login;
        private final TextView date;
        private final TextView replyTo;
        private final TextView text;
        private final TextView replyBtn;

        CommentViewHolder(View itemView) {
            super(itemView);
            login = itemView.findViewById(R.id.comment_login);
            date = itemView.findViewById(R.id.comment_date);
            replyTo = itemView.findViewById(R.id.comment_reply_to);
            text = itemView.findViewById(R.id.comment_text);
            replyBtn = itemView.findViewById(R.id.comment_reply_btn);
            replyBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is NO_POSITION (-1) while the list is being laid out again.
            int position = getAdapterPosition();
            if (mCommentReplyClickListener != null && position != RecyclerView.NO_POSITION) {
                mCommentReplyClickListener.onCommentReplyClick(items.valueAt(position));
            }
        }
    }
}
