package fileselector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galdatec.FileSelector.TextViewWithImage;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;
import java.util.List;

// Adapter that shows FileEntry items in a ListView
public class FileListAdapter extends BaseAdapter
   {
   // Constructor
   public FileListAdapter(Context context, List fileList)
      {
      // The cast throws unless the list is an ArrayList. The list is kept as given, so later
      // changes to it show up here.
      fileEntries = (ArrayList) fileList;
      this.context = context;
      }

   // Get count of items
   public int getCount()
      {
      return(fileEntries.size());
      }

   // Get item for position
   public Object getItem(int pos)
      {
      return(fileEntries.get(pos));
      }

   // Get ID of item on specified position
   public long getItemId(int pos)
      {
      // The id equals the position; the dialog compares this id with FileEntry.UP, that is,
      // position 0.
      return(pos);
      }

   // Return a view that displays the data set at
   // the specified position in the data set
   public View getView(int pos, View convertView, ViewGroup parent)
      {
      // We need one FileItemView to be returned
      TextViewWithImage itemView = null;

      // Get entry from the list
      FileEntry fe = (FileEntry) fileEntries.get(pos);
      // A new view is built on every call; convertView is never reused.
      itemView = new TextViewWithImage(context);

      // Set entry to view
      itemView.setText(fe.getName());

      // Pick an icon for entry according to it's type
      int iconId = -1;
      switch(fe.getType())
         {
         // Up to parent
         case(FileEntry.UP):
            iconId = R.drawable.fileselector_up_folder;
            break;
         // Normal subfolder
         case(FileEntry.FOLDER):
            iconId = R.drawable.fileselector_folder;
            break;
         // Normal file
         case(FileEntry.FILE):
            iconId = R.drawable.fileselector_file;
            break;
         }

      // Set icon to it
      itemView.setImageResource(iconId);

      // Return result to caller
      return(itemView);
      }

   // Member variables
   private final ArrayList fileEntries;
   private final Context       context;
   }
