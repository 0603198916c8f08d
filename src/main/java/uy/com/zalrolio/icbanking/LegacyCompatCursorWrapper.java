/*
 * Presents a wrapped cursor as having two extra trailing columns, _data and mime_type, and answers
 * them from constructor state. Every other index or name is passed to the wrapped cursor. The
 * indexes are fixed at construction from the wrapped column count, so that count must not change
 * afterwards. For example, with two wrapped columns, _data is index 2, mime_type is 3 and the
 * count is 4.
 */
package uy.com.zalrolio.icbanking;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * For clients that still ask a content:// URI for the legacy _data and mime_type columns: both are
 * added after the wrapped columns (_data null, mime_type the given type), which stay as they are.
 */
public class LegacyCompatCursorWrapper extends CursorWrapper {
    private static final String _DataColumn = MediaStore.MediaColumns.DATA;
    private static final String _MimeTypeColumn = MediaStore.MediaColumns.MIME_TYPE;

    private final String _mimeType;
    private final int _dataIndex;
    private final int _mimeTypeIndex;

    public LegacyCompatCursorWrapper(Cursor cursor, String mimeType) {
        super(cursor);
        _mimeType = mimeType;
        _dataIndex = cursor.getColumnCount();
        _mimeTypeIndex = _dataIndex + 1;
    }

    @Override public int getColumnCount() {
        return _mimeTypeIndex + 1;
    }

    @Override public String[] getColumnNames() {
        // Arrays.copyOf pads the wrapped names with two null slots, and the next two lines fill
        // them.
        String[] names = Arrays.copyOf(super.getColumnNames(), getColumnCount());
        names[_dataIndex] = _DataColumn;
        names[_mimeTypeIndex] = _MimeTypeColumn;
        return names;
    }

    @Override public int getColumnIndex(String columnName) {
        // Names are matched case-insensitively and before the wrapped cursor is asked, so a
        // wrapped column with either name is hidden behind the added one.
        if (_DataColumn.equalsIgnoreCase(columnName)) {
            return _dataIndex;
        }
        if (_MimeTypeColumn.equalsIgnoreCase(columnName)) {
            return _mimeTypeIndex;
        }
        return super.getColumnIndex(columnName);
    }

    @Override public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("No such column: " + columnName);
        }
        return index;
    }

    @Override public String getColumnName(int columnIndex) {
        return getColumnNames()[columnIndex];
    }

    @Override public String getString(int columnIndex) {
        if (columnIndex == _dataIndex) {
            return null;
        }
        if (columnIndex == _mimeTypeIndex) {
            return _mimeType;
        }
        return super.getString(columnIndex);
    }

    @Override public int getType(int columnIndex) {
        if (columnIndex == _dataIndex) {
            return Cursor.FIELD_TYPE_NULL;
        }
        if (columnIndex == _mimeTypeIndex) {
            return _mimeType == null ? Cursor.FIELD_TYPE_NULL : Cursor.FIELD_TYPE_STRING;
        }
        return super.getType(columnIndex);
    }

    @Override public boolean isNull(int columnIndex) {
        // Going through getType keeps isNull in step with the added columns: _data is always null,
        // and mime_type is null only when the given type is null.
        return getType(columnIndex) == Cursor.FIELD_TYPE_NULL;
    }
}
