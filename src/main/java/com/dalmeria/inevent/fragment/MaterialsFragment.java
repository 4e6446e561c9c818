/*
 * Loads materials and lists them by name; a tap downloads one. onViewCreated posts a
 * LoadMaterialsEvent and keeps it in request. The request covers one lecture when a non-zero
 * lectureID argument is given, otherwise the whole event. Only list or error events whose request
 * is that same object are handled. showMessage swaps the progress and list for a text when there
 * is no user or event, on errors, and for an empty list. The fragment is registered on the default
 * EventBus from onViewCreated until onDestroyView.
 */
package com.dalmeria.inevent.fragment;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.DownloadHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.MaterialsService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's materials (files to read or download), or those of one lecture. Shown as a tab of EventActivity or inside MaterialsActivity, which hands it its extras as
 * arguments.
 */
public class MaterialsFragment extends InEventFragment implements InEventTab {

    private ListView listMaterials;
    private View progress;
    private TextView textMessage;
    /**
     * Compared by identity in the handlers, so only answers to this fragment's own post are taken.
     */
    private MaterialsService.LoadMaterialsEvent request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_materials, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listMaterials = (ListView) view.findViewById(R.id.listMaterials);
        progress = view.findViewById(R.id.progress);
        textMessage = (TextView) view.findViewById(R.id.textMessage);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();
        if (user == null || globalContents.getCurrentEvent() == null) {
            // Nothing is registered or posted here, so request stays null.
            showMessage(R.string.toastListEmpty);
            return;
        }

        // The lecture's materials when the lecture screen opened this one, else the event's.
        Integer activityID = null;
        // A missing lectureID and a lectureID of 0 both fall back to the event's materials, since
        // getInt returns 0 by default.
        if (getArguments() != null && getArguments().getInt("lectureID", 0) != 0) {
            activityID = getArguments().getInt("lectureID");
        }
        // Registration comes before the post, so the answer can be delivered.
        EventBusHelper.register(EventBus.getDefault(), this);
        request = new MaterialsService.LoadMaterialsEvent(user, globalContents.getCurrentEvent(), activityID);
        EventBus.getDefault().post(request);
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMaterialList(MaterialsService.MaterialListEvent ev) {
        // Another materials screen (the event's tab or a lecture's) may be listening too.
        if (ev.request != request) {
            return;
        }
        // An unsuccessful response or a null body is shown as a network error rather than an empty
        // list.
        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            showMessage(R.string.toastNetworkError);
            return;
        }
        // Names are added in list order, so a tap at position 2 downloads materials.get(2).
        final List<Material> materials = ev.response.body();
        if (materials.isEmpty()) {
            showMessage(R.string.toastListEmpty);
            return;
        }
        List<String> names = new ArrayList<>();
        for (Material material : materials) {
            names.add(material.getName());
        }
        // A new adapter is built for each answer, replacing any earlier list.
        listMaterials.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listMaterials.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                download(materials.get(position));
            }
        });
        // The progress hides only once the list is filled.
        progress.setVisibility(View.GONE);
        listMaterials.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMaterialError(MaterialsService.MaterialErrorEvent ev) {
        // The same identity check as in onMaterialList keeps other screens' errors out.
        if (ev.request != request) {
            return;
        }
        showMessage(R.string.toastNetworkError);
    }

    /**
     * Saves the file to the public Downloads folder under its own name, as the photo screen saves a photo,
     * with a notification that opens it when done.
     */
    private void download(Material material) {
        // The saved file is named after the URL's last path segment, so ".../files/slides.pdf" is
        // saved as slides.pdf.
        Uri uri = Uri.parse(material.getUrl());
        DownloadManager.Request r = new DownloadManager.Request(uri);
        r.setTitle(material.getName());
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        // Media scanning lets other apps find the file after it is saved.
        r.allowScanningByMediaScanner();
        // The notification shows during the download and stays after it completes.
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadHelper.startDownload(getActivity(), r);
    }

    /**
     * Every outcome other than a filled list goes through here; message is a string resource ID.
     */
    private void showMessage(int message) {
        progress.setVisibility(View.GONE);
        listMaterials.setVisibility(View.GONE);
        textMessage.setVisibility(View.VISIBLE);
        textMessage.setText(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ToolbarActivity) {
            EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.MATERIAL, (ToolbarActivity) getActivity());
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.MATERIAL;
    }

    @Override
    public void onTabReSelect() {
    }
}
