/*
 * RecyclerView adapter that lists collage templates from a JSON array, plus one extra entry at
 * position 0 that has no template. Adapter position p above 0 maps to template index p-1. Binding
 * gives each TemplateView the template's frame polygons, which are parsed once per template id and
 * cached. A click stores the new selection, refreshes the previous row and reports either the
 * chosen template object or null for position 0. saveState and restoreState round-trip the
 * template array and the selection through a JSONObject.
 */
package com.teltario.collage.template;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.collage.view.TemplateView;
import com.teltario.selfiemaster.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateHolder>
        implements View.OnClickListener
{
    public static interface OnTemplateSelectedListener
    {
        void onTemplateSelected(JSONObject jsonTemplate);
    }

    class TemplateHolder extends RecyclerView.ViewHolder
    {
        TemplateView templateView;

        TemplateHolder(View v)
        {
            super(v);
            templateView = (TemplateView) v.findViewById(R.id.tvPreview);
        }
    }

    private JSONArray templates;
    private OnTemplateSelectedListener listener;
    /**
     * Defaults to 1, the first real template; setTemplates resets it to 1 as well.
     */
    private int selectedPosition = 1;

    private boolean enabled = true;

    /**
     * Keyed by the template's "id" string, so templates that share an id also share parsed
     * polygons.
     */
    private HashMap<String, ArrayList<float[]>> polygonCache = new HashMap<>();

    /**
     * Takes a template index, not an adapter position. Each frame's "polygon" array is copied in
     * order into a flat float array, one array per frame. On a JSON error it logs and returns an
     * empty list, which is not cached.
     */
    private ArrayList<float[]> loadPolygons(int position)
    {
        try
        {
            String templateId = templates.getJSONObject(position).getString("id");
            ArrayList<float[]> polygons = polygonCache.get(templateId);
            if (polygons == null)
            {
                polygons = new ArrayList<>();
                JSONArray frames = templates.getJSONObject(position).getJSONArray("frames");
                int frameCount = frames.length();

                for (int i = 0; i < frameCount; ++i)
                {
                    JSONArray poly = frames.getJSONObject(i).getJSONArray("polygon");
                    int pointSize = poly.length();
                    float[] polyFloats = new float[pointSize];

                    for (int j = 0; j < pointSize; ++j) {
                        polyFloats[j] = (float) poly.getDouble(j);
                    }

                    polygons.add(polyFloats);
                }

                polygonCache.put(templateId, polygons);
            }

            return polygons;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    @Override
    public int getItemCount()
    {
        if (templates != null)
        {
            // One more than the template count, for the leading entry; with no templates, that
            // entry is the only row.
            return templates.length() + 1;
        }
        return 1;
    }

    @Override
    public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TemplateHolder holder, int position)
    {
        bindHolder(holder, position);
    }

    public void bindHolder(TemplateHolder holder, int position)
    {
        // Position 0 gets null polygons; other rows shift back by one to reach their template.
        holder.templateView.setPolygons(position == 0 ? null : loadPolygons(position - 1));
        // The tag holds the adapter position, which onClick reads back as the new selection.
        holder.templateView.setTag(position);
        holder.templateView.setSelected(selectedPosition == position);
        holder.templateView.setOnClickListener(this);
    }

    public void setListener(OnTemplateSelectedListener listener)
    {
        this.listener = listener;
    }

    public void setTemplates(JSONArray templates)
    {
        this.templates = templates;
        selectedPosition = 1;
        notifyDataSetChanged();
    }

    public JSONObject saveState()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("templates", templates);
            result.put("selPosition", selectedPosition);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public void restoreState(JSONObject state)
    {
        try
        {
            // Sets the fields without notifying the RecyclerView. If "templates" is missing, the
            // exception is logged and both fields keep their values.
            templates = state.getJSONArray("templates");
            selectedPosition = state.getInt("selPosition");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public TemplateHolder createHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.clg_item_view_template_adapter, null);
        return new TemplateHolder(v);
    }

    @Override
    public void onClick(View v)
    {
        // While disabled, clicks change nothing and no callback fires.
        if (!enabled) return;

        int oldPosition = selectedPosition;
        selectedPosition = (int) v.getTag();
        // Only the previous row is re-bound; the clicked view is marked selected directly.
        notifyItemChanged(oldPosition);
        v.setSelected(true);
        if (listener != null)
        {
            try
            {
                if (selectedPosition == 0)
                {
                    listener.onTemplateSelected(null);
                }
                else
                {
                    // Converts the adapter position back to a template index; position 0 was
                    // reported above as null.
                    JSONObject jsonTemplate = templates.getJSONObject(selectedPosition - 1);
                    listener.onTemplateSelected(jsonTemplate);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
