/*
 * Shows shared files as rows with a name, a metadata line, a type icon and a new-content marker,
 * and forwards taps to a FileClickListener. bindFile picks the icon string from the first matching
 * type check, and formatMetadata builds the metadata line through DateHelper and a format string
 * resource. The list comes from the constructor or setFiles and is read by position.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import microsoft.com.shiftr.model.SharedFile;
import ols.microsoft.com.shiftr.ratings.DateHelper;

public class FileListAdapter extends RecyclerView.Adapter {

    /**
     * Read directly by getItemCount and bindFile, so it must be non-null once the adapter is
     * attached.
     */
    private List<SharedFile> files;
    private Context context;
    private FileClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createFileHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindFile((FileViewHolder) holder, position);
    }

    public FileListAdapter(Context context, List<SharedFile> data) {

        this.context = context;
        this.files = data;
    }

    public FileViewHolder createFileHolder(ViewGroup parent, final int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_file_item, parent, false);

        return new FileViewHolder(itemView);
    }

    public void bindFile(final FileViewHolder holder, final int position) {

        // A null list is only logged; the get call below still needs it to be non-null.
        Logger.assertNotNull("files should not be null", files, 1);

        final SharedFile file = files.get(position);
        // A null entry leaves the holder's previous texts and indicator unchanged.
        if (file != null) {

            holder.nameView.setText(file.getName());

            String metadata = formatMetadata(file);
            holder.metadataView.setText(metadata);

            // The checks run in order and the first true one wins, so a file that is both a URL
            // and an image shows the URL icon; when none match, the generic icon is used.
            if (file.isUrl()) {
                holder.iconView.setText(context.getString(R.string.icon_file_url_type));
            } else if (file.isImage()) {
                holder.iconView.setText(context.getString(R.string.icon_file_image_type));
            } else if (file.isVideo()) {
                holder.iconView.setText(context.getString(R.string.icon_file_video_type));
            } else if (file.isAudio()) {
                holder.iconView.setText(context.getString(R.string.icon_file_audio_type));
            } else if (file.isPdf()) {
                holder.iconView.setText(context.getString(R.string.icon_file_pdf_type));
            } else {
                holder.iconView.setText(context.getString(R.string.icon_file_generic_type));
            }

            // getIsNew() must be non-null, because booleanValue() unboxes it.
            holder.newContentIndicator.setVisibility(file.getIsNew().booleanValue() ? View.VISIBLE : View.INVISIBLE);
        }

        // clickListener is read when the row is tapped, so it may be set after binding; the
        // captured file may be null if the entry was null.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onFileClicked(file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void setClickListener(FileClickListener listener) {
        clickListener = listener;
    }

    public void setFiles(List<SharedFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    /**
     * Returns an empty string for a null file or when DateHelper.isContextAlive(context) is false.
     * Otherwise it fills the file_metadata string with the short date, the creator's name and a
     * detail part.
     */
    private String formatMetadata(SharedFile file) {

        String formattedMetadata = "";

        if (file != null && DateHelper.isContextAlive(context)) {

            String formattedDate = DateHelper.formatShortDate(context, file.getLastModifiedDateTime());
            // URL files use a fixed label and never read the size; for other files getSize() is
            // unboxed through intValue(), so it must be non-null.
            String fileDetailString = file.isUrl()
                    ? context.getString(R.string.files_url_file_type)
                    : DateHelper.formatFileSize(file.getSize().intValue());

            formattedMetadata = context.getString(R.string.file_metadata, formattedDate, file.getCreatedByName(), fileDetailString);
        }

        return formattedMetadata;
    }

    /**
     * Finds the four child views once per holder so that binding only sets text and visibility.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView metadataView;
        public TextView iconView;
        public View newContentIndicator;

        public FileViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.file_item_name);
            metadataView = (TextView) itemView.findViewById(R.id.file_item_meta_data);
            iconView = (TextView) itemView.findViewById(R.id.file_item_icon);
            newContentIndicator = itemView.findViewById(R.id.new_content_indicator);
        }
    }

    public interface FileClickListener {

        /**
         * Called when a file is clicked.
         */
        void onFileClicked(SharedFile file);
    }
}
