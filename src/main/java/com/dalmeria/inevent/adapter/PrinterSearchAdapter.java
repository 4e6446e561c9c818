/*
 * Binds Person search results into cards whose backgrounds blur the root view passed to the
 * constructor. Each card's blur is set up once, when it is created; binding fills in the name,
 * email and picture and stores the Person on the holder. A tap hands the holder to the adapter's
 * onClickListener, which can read the tapped person from holder.person.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import eightbitlab.com.blurview.BlurView;

/**
 * Kiosk search results: one blurred card per person with picture, name and email.
 */
public class PrinterSearchAdapter extends BaseRecyclerAdapter<Person, PrinterSearchAdapter.ViewHolder> {

    /**
     * The view that every card's BlurView is set up with.
     */
    private ViewGroup root;
    private Context context;
    private GlobalContents globalContents;

    public PrinterSearchAdapter(Context context, ViewGroup root) {
        globalContents = GlobalContents.getGlobalContents(context);
        this.root = root;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printer_person_search, parent, false);
        // The blur is configured once per created card, not on each bind, so recycled cards keep
        // it; the radius is 20.
        BlurView itemAdapter = (BlurView) v.findViewById(R.id.itemAdapter);
        itemAdapter.setupWith(root)
                .blurAlgorithm(new SupportRenderScriptBlur(context))
                .blurRadius(20)
                .setHasFixedTransformationMatrix(true);
        // The holder is a static class, so it is given the adapter to reach the click listener.
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Person person = dataList.get(position);
        holder.person = person;

        String name = person.getName();
        // A person with no name is shown by email; the check below then hides the email line
        // because it equals the shown name.
        if (name == null || name.isEmpty()) {
            name = person.getEmail();
        }
        holder.name.setText(name);

        // The email line is left out when it would repeat the name.
        String email = person.getEmail();
        if (email == null || email.isEmpty() || email.equals(name)) {
            holder.email.setVisibility(View.GONE);
        } else {
            holder.email.setVisibility(View.VISIBLE);
            holder.email.setText(email);
        }

        // Passes person.getName() as it is, not the email shown in its place.
        globalContents.getImageLoader(person.getImage(), holder.picture, person.getName());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView picture;
        public TextView name;
        public TextView email;

        public Person person;

        /**
         * Used only to read onClickListener when a card is tapped.
         */
        private PrinterSearchAdapter adapter;

        public ViewHolder(View v, PrinterSearchAdapter adapter) {
            super(v);

            this.adapter = adapter;
            v.setOnClickListener(this);

            picture = (ImageView) v.findViewById(R.id.picture);
            name = (TextView) v.findViewById(R.id.name);
            email = (TextView) v.findViewById(R.id.email);
        }

        @Override
        public void onClick(View v) {
            // The listener is read at tap time, so it may be set after the rows exist.
            if (adapter.onClickListener != null) {
                adapter.onClickListener.onItemClick(v, this);
            }
        }
    }
}
