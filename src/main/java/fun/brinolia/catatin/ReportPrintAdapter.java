/*
 * Wraps another print adapter, forwarding start, layout and write calls unchanged, and runs a
 * caller-supplied callback when the print job finishes. The caller can use this callback to learn
 * that printing has ended.
 */
package fun.brinolia.catatin;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

final class ReportPrintAdapter extends PrintDocumentAdapter {
    private final PrintDocumentAdapter delegate;
    /**
     * Callback run once per onFinish call, after the delegate's own onFinish.
     */
    private final Runnable finished;

    ReportPrintAdapter(PrintDocumentAdapter delegate, Runnable finished) {
        this.delegate = delegate;
        this.finished = finished;
    }

    @Override public void onStart() { delegate.onStart(); }

    @Override
    public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata) {
        delegate.onLayout(
                oldAttributes, newAttributes, cancellationSignal, callback, metadata);
    }

    @Override
    public void onWrite(
            PageRange[] pages,
            ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal,
            WriteResultCallback callback) {
        delegate.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override public void onFinish() {
        // The finally runs the callback even if the delegate throws; the delegate's exception
        // still propagates after it.
        try { delegate.onFinish(); } finally { finished.run(); }
    }
}
