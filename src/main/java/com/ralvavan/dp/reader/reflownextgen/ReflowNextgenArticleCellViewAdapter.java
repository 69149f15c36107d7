/*
 * Feeds a RecyclerView with reflow article cells. It keeps its own list of articles, inflates a
 * ReflowNextgenArticleCellView for each new holder and binds each position through updateView. The
 * colors from setColor are applied when a cell is created.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowNextgenArticleDTO;

import java.util.ArrayList;
import java.util.List;

public class ReflowNextgenArticleCellViewAdapter extends RecyclerView.Adapter<ReflowNextgenArticleCellViewAdapter.ReflowNextgenArticleCellViewHolder> {
    private Context _context;
    private List<ReflowNextgenArticleDTO> _articles;
    @ColorInt
    private int _contentColor;
    @ColorInt
    private int _vibrantColor;

    public ReflowNextgenArticleCellViewAdapter(Context context){
        _context = context;
        _articles = new ArrayList<>();
    }

    @NonNull
    @Override
    public ReflowNextgenArticleCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout's root must be a ReflowNextgenArticleCellView, since it is cast here.
        ReflowNextgenArticleCellView cell = (ReflowNextgenArticleCellView) LayoutInflater.from(_context)
                .inflate(R.layout.afdpreader_reflow_nextgen_article_cellview, parent, false);

        TextView articleName = cell.findViewById(R.id.article_name);
        // The color is applied only when a cell is created, so setColor must come before cells
        // exist; cells created earlier keep their old color.
        articleName.setTextColor(_vibrantColor);

        return new ReflowNextgenArticleCellViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReflowNextgenArticleCellViewHolder holder, final int position) {
        ReflowNextgenArticleCellView cell = (ReflowNextgenArticleCellView) holder.itemView;
        cell.updateView(_articles.get(position));
    }

    @Override
    public int getItemCount() {
        return _articles.size();
    }

    public void setColor(@ColorInt int contentColor, @ColorInt int vibrantColor){
        _contentColor = contentColor;
        _vibrantColor = vibrantColor;
    }

    /**
     * Copies the given articles into the adapter's own list, so later changes to the caller's list
     * have no effect until this is called again; every row is then rebound.
     */
    public void loadDatas(List<ReflowNextgenArticleDTO> articles){
        _articles.clear();
        _articles.addAll(articles);
        notifyDataSetChanged();
    }

    /**
     * The holder adds nothing; the cell is reached through itemView.
     */
    public static class ReflowNextgenArticleCellViewHolder extends RecyclerView.ViewHolder{

        public ReflowNextgenArticleCellViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
