package app.resource;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of cards, one per entry of the string array R.array.open_source_licenses ("name: licence"),
 * loaded in the background once the view exists.
 */
public final class CardListHelper {
    public AsyncTask<Context, Void, List<String>> task;

    /** A view holding the list, R.id.cardListView. */
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent, Bundle arguments) {
        RecyclerView list = new RecyclerView(context);
        list.setId(R.id.cardListView);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    /** Loads the entries and shows them as cards in the view's list. */
    @SuppressWarnings("deprecation")
    public void startLoading(View view) {
        RecyclerView list = view.findViewById(R.id.cardListView);
        task = new AsyncTask<Context, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Context... contexts) {
                return new ArrayList<>(Arrays.asList(contexts[0].getResources().getStringArray(R.array.open_source_licenses)));
            }

            @Override
            protected void onPostExecute(List<String> entries) {
                list.setAdapter(new Cards(entries));
                task = null;
            }
        };
        task.execute(view.getContext());
    }

    private static final class Cards extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> entries;

        Cards(List<String> entries) {
            this.entries = entries;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_license_card, parent, false);
            return new RecyclerView.ViewHolder(card) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String[] parts = entries.get(position).split(": ", 2);
            ((TextView) holder.itemView.findViewById(R.id.tvName)).setText(parts[0]);
            ((TextView) holder.itemView.findViewById(R.id.tvDescription)).setText(parts.length > 1 ? parts[1] : "");
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
