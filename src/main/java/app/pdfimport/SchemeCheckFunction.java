package app.pdfimport;

import android.net.Uri;

import errors.ErrorSink;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference over two targets: kind 0 checks a URI's scheme
// against the plugin's allowed set, any other kind passes a Throwable
// to the error sink.
public final class SchemeCheckFunction extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    public SchemeCheckFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0: {
                Uri uri = (Uri) value;
                Intrinsics.checkNotNullParameter(uri, "");
                DocumentImportPlugin plugin = (DocumentImportPlugin) receiver;
                // The scheme is compared in lower case; a URI without a
                // scheme is rejected.
                String scheme = uri.getScheme();
                boolean deepLink = scheme != null
                        && plugin.deepLinkSchemes.contains(scheme.toLowerCase(Locale.ROOT));
                return deepLink;
            }
            default: {
                Throwable error = (Throwable) value;
                ((ErrorSink) receiver).report(error);
                return Unit.INSTANCE;
            }
        }
    }
}
