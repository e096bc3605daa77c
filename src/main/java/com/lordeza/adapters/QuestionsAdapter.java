/*
 * Backs the forum list with an ArrayList of Question objects, one row per entry in list order;
 * getView reuses recycled rows and sets two text fields from each question.
 */
package com.lordeza.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordeza.lilas.R;
import com.lordeza.model.Question;

import java.util.ArrayList;

/**
 * Rows of the forum list: the question and the first name of who asked it.
 */
public class QuestionsAdapter extends BaseAdapter {

    Context context;
    ArrayList<Question> questions;
    LayoutInflater inflater;

    public QuestionsAdapter(Context context, ArrayList<Question> questions) {
        this.context = context;
        this.questions = questions;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated only when no recycled row is given; passing parent with false applies the
        // layout params without attaching the row twice.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_question, parent, false);
        Question question = questions.get(position);

        TextView titreQuestion = convertView.findViewById(R.id.titreQuestion);
        TextView nomUserQuestion = convertView.findViewById(R.id.nomUserQuestion);

        titreQuestion.setText(question.getTitre());
        nomUserQuestion.setText(question.getPrenom_user());
        return convertView;
    }
}
