/*
 * The two-argument a() passes its progress value to owner.publishProgress and ignores total; the
 * no-argument a() returns 500.
 */
package com.zenvetec.mdscanlite;

class ProgressUpdater extends com.dropbox.client2.i {

    final DropboxTransferTask owner;

    ProgressUpdater(DropboxTransferTask ope) {
        owner = ope;
    }

    @Override
    public long a() {
        return 500;
    }

    @Override
    public void a(long progress, long total) {
        owner.publishProgress(progress);
    }
}
