package eu.ralvara.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.Base64RequestHandler;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for attachments
 *
 */
public class MessageAttachmentAdapter extends RecyclerView.Adapter<MessageAttachmentAdapter.ViewHolder>
{
	/**
	 * Used to inflate the label dialog and to read the photo label string, so it has to be a
	 * context that can show a dialog.
	 */
	private Context mContext;
	/** call for attachment related call backs */
	private OnNumAttachmentsChangedListener mOnNumAttachmentsChangedListener;
	/** shared Picasso with Base64RequestHandler registered, built on first use */
	private static Picasso sPicasso;

	/**
	 * The listener is called without a null check after every add, delete and reset, so it must
	 * not be null.
	 */
	public MessageAttachmentAdapter(Context ctx, OnNumAttachmentsChangedListener listener)
	{
		mContext = ctx;
		mOnNumAttachmentsChangedListener = listener;
	}

	public class ViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView photoImageView;
		public TextView description;
		public ImageView editDescription;
		public ImageView deleteImage;

		public ViewHolder(View itemView) {
			super(itemView);
			photoImageView = (ImageView) itemView.findViewById(R.id.image);
			description = (TextView) itemView.findViewById(R.id.description);
			editDescription = (ImageView) itemView.findViewById(R.id.edit_description);
			deleteImage = (ImageView) itemView.findViewById(R.id.delete);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Inflating with the parent but without attaching gives the view layout params from the
		// parent, so getLayoutParams() below is not null.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_image, parent, false);

		// full width on smartphones, content width otherwise
		if (parent.getContext().getResources().getBoolean(R.bool.isSmartphone))
		{
			view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else
		{
			view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		return new ViewHolder(view);
	}

	/**
	 * The rows come from ExtMessageHelper, not from a list kept here, so every notify call must
	 * follow a change made there.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position)
	{
		// holds the attachment
		Attachment forPosition = null;

		// get list of attachments
		ArrayList<Attachment> listOfImages = ExtMessageHelper.getActiveAttachments();

		// determine null-ness based on pos
		forPosition = ((listOfImages != null) && (listOfImages.size() >= position) ? listOfImages.get(position) : null);

		// no object, so failed tests
		if (forPosition == null)
			return;

		// fill values from attachment
		final String refid = listOfImages.get(position).getRefId();
		final String url = listOfImages.get(position).getUrl();
		final String name = listOfImages.get(position).getName();

		if (url != null && url.length() > 0)
		{
			// A shared Picasso is built once so that Base64RequestHandler is registered; the
			// placeholder shows while loading and the error icon if loading fails.
			if (sPicasso == null)
			{
				sPicasso = new Picasso.Builder(holder.itemView.getContext().getApplicationContext())
						.addRequestHandler(new Base64RequestHandler())
						.build();
			}
			sPicasso.load(url)
					.placeholder(android.R.drawable.ic_menu_gallery)
					.error(android.R.drawable.ic_menu_close_clear_cancel)
					.into(holder.photoImageView);
		}

		holder.photoImageView.setOnClickListener(view->{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(url.startsWith("file://") ? url.substring(7) : url);
			intent.setDataAndType(FileProvider.getUriForFile(holder.itemView.getContext(), holder.itemView.getContext().getApplicationContext().getPackageName() + ".fileProvider", file), "image/*");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
			if (intent.resolveActivity(holder.photoImageView.getContext().getPackageManager()) != null) {
				holder.photoImageView.getContext().startActivity(intent);
			}
		});

		holder.deleteImage.setOnClickListener(view->{
			// Deleting is only offered for attachments with a URL, and only after confirmation.
			if(url != null && url.length() > 0)
			{
				Context context = holder.deleteImage.getContext();
				new AlertDialog.Builder(context)
						.setMessage(context.getString(R.string.checklistitem_photo_delete_confirm))
						.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog_, int which_) {
								Trace.i("MessageAttachmentAdapter", "delete picture: " + url);
								File file = new File(url.startsWith("file://") ? url.substring(7) : url);
								// The file goes first, then the entry by ref id; the whole list is
								// refreshed because later positions shift, and the listener is
								// told last so it sees the new count.
								file.delete();
								ExtMessageHelper.removeAttachment(refid);
								notifyDataSetChanged();
								mOnNumAttachmentsChangedListener.OnNumAttachmentsChanged();
								dialog_.dismiss();
							}
						})
						.setNegativeButton(context.getString(R.string.no), null)
						.show();
			}
		});

		// set description and edit icon
		holder.description.setText(name);
		holder.editDescription.setOnClickListener(view-> createImageLabelDialog(refid, name));
	}

	@Override
	public int getItemCount()
	{
		return ExtMessageHelper.getNumAttachments();
	}

	public void addPhoto(String url)
	{
		String fileName = new File(url.startsWith("file://") ? url.substring(7) : url).getName();
		String label = mContext.getResources().getString(R.string.photo) + " " + ExtMessageHelper.getNextAttmNumber();

		// addAttachment returns the position of the new entry.
		notifyItemInserted(ExtMessageHelper.addAttachment(new Attachment(fileName, label, url)));
		createImageLabelDialog(fileName, label);
		mOnNumAttachmentsChangedListener.OnNumAttachmentsChanged();
	}

	/**
	 * Inflating with a null root is intended: the EditText has no parent until it becomes the
	 * dialog view.
	 */
	@SuppressLint("InflateParams")
	private void createImageLabelDialog(final String ref_id, String descr)
	{
		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(mContext, R.style.AlertDialogStyleDiag);
		LayoutInflater inf = LayoutInflater.from(mContext);
		final EditText inp = (EditText) inf.inflate(R.layout.view_edittext, null);

		// set existing text to text edit view
		inp.setText((descr != null) ? descr : "");
		// Puts the cursor at the end of the existing text.
		inp.setSelection((descr != null) ? descr.length() : 0);

		// limit input length
		inp.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(Message.MAX_LEN_ATTACHMENT_NAME) });

		adb.setMessage(mContext.getResources().getString(R.string.cf_drv_add_title_for_msg_attachm));
		adb.setView(inp);
		// Only Save changes the name; editAttachmentName returns the position of the row to
		// redraw.
		adb.setPositiveButton(mContext.getResources().getString(R.string.save), (dialog, which) -> notifyItemChanged(ExtMessageHelper.editAttachmentName(ref_id, inp.getText().toString())));

		adb.show();
	}

	/**
	 * Since the list is "simulated" we can not always call delete and remove
	 * items properly and feel safe, so better delete all manually and reset the
	 * attachment list
	 */
	public void deleteEverything()
	{
		// get attachments, iterate through and try to kill them all
		ArrayList<Attachment> attachments = ExtMessageHelper.getActiveAttachments();
		// Files are only deleted if they exist; the reset and refresh below still run when the
		// list is null or empty.
		if (attachments != null && attachments.size() > 0)
		{
			for (Attachment actAttachment : attachments)
			{
				// only if there is something with a URL
				if (actAttachment != null && !StringUtils.isEmpty(actAttachment.getUrl()))
				{
					// try to delete file
					String path = actAttachment.getUrl().startsWith("file://") ? actAttachment.getUrl().substring(7) : actAttachment.getUrl();
					File attachmentFile = FileAccessHelper.getFile(path);
					if (attachmentFile.exists())
					{
						// delete potential file
						attachmentFile.delete();
					}
				}
			}
		}

		// now empty the attachment list, too
		ExtMessageHelper.resetAttachments();
		// Full refresh, because every row is gone at once.
		this.notifyDataSetChanged();
		mOnNumAttachmentsChangedListener.OnNumAttachmentsChanged();
	}

	/**
	 * Listener for callbacks special to the use of attachments
	 */
	public interface OnNumAttachmentsChangedListener
	{
		void OnNumAttachmentsChanged();
	}
}
