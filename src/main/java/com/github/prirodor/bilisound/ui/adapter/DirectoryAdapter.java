/*
 * Backs a directory picker: it lists the non-hidden subdirectories of currentDir, sorted by name
 * ignoring case, with a ".." row first unless currentDir is the root "/". The list starts at
 * DeviceUtils.getDefaultDirectory(). navigateTo changes currentDir and rebuilds the entries.
 * getEntry maps a row back to a File, and turns the ".." row into the real parent. A row whose
 * directory lacks read or write access is shown with " (X_X)" appended.
 */
package com.github.prirodor.bilisound.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

@LoggerTag("")
public final class DirectoryAdapter extends BaseAdapter {
    /**
     * Marks the ".." row; the checks compare by reference, so no listed directory can match it
     * even if its name is ".PARENT".
     */
    private static final File parentMarker = new File(".PARENT");
    private Context context;
    private File[] entries;
    public File currentDir;
    private ArrayList<File> subdirs;

    public DirectoryAdapter(Context context) {
        this.context = context;
        currentDir = DeviceUtils.getDefaultDirectory();
        subdirs = new ArrayList<>();
        reload();
    }

    private void reload() {
        subdirs.clear();
        // Only the literal path "/" counts as having no parent.
        boolean hasParent = !currentDir.getAbsolutePath().equals("/");
        // listFiles returns null when the directory cannot be listed, which leaves an empty
        // listing.
        if (currentDir.listFiles() != null)
            for (File file : currentDir.listFiles())
                if (file.isDirectory()) {
                    if (file.isHidden()) continue;
                    subdirs.add(file);
                }

        // For example, three subdirectories under a non-root directory give four entries: the
        // marker at index 0 and the sorted directories at 1 to 3.
        entries = new File[subdirs.size() + (hasParent ? 1 : 0)];
        File[] entriesSorted = new File[subdirs.size()];
        subdirs.toArray(entriesSorted);
        Arrays.sort(entriesSorted, nameComparator);
        if (hasParent) {
            entries[0] = parentMarker;
            for (int i = 0; i < entriesSorted.length; i++) entries[i + 1] = entriesSorted[i];
        } else entries = entriesSorted;

        // subdirs only serves as scratch space during reload.
        subdirs.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    public File getEntry(int position) {
        // A reference check, so only the marker row resolves to the parent directory.
        if (entries[position] == parentMarker)
            return currentDir.getParentFile();
        else return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.include_view_item_dir_selector, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.inc_view_item_dir_selector_name);
            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();
        // The ".." row checks the parent's permissions; the mark shows which directories
        // navigateTo would refuse to enter.
        boolean writable = (entries[position] == parentMarker ?
                currentDir.getParentFile().canRead() && currentDir.getParentFile().canWrite() :
                entries[position].canRead() && entries[position].canWrite());
        viewHolder.nameView.setText((entries[position] == parentMarker ? ".." : entries[position].getName()) + (writable ? "" : " (X_X)"));
        return convertView;
    }

    static final class ViewHolder {
        public TextView nameView;
    }

    private Comparator<File> nameComparator = new Comparator<File>() {
        @Override
        public int compare(File file, File other) {
            return file.getName().compareToIgnoreCase(other.getName());
        }
    };

    public void navigateTo(File file) {
        // A directory that is not both readable and writable is ignored, so currentDir and the
        // list stay as they were.
        if (file.canRead() && file.canWrite()) {
            currentDir = file;
            reload();
        }
    }
}
