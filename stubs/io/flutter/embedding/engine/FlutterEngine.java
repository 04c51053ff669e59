/*
 * Stand-in for the Flutter engine (see FlutterActivity): it runs no Dart code and only holds the
 * DartExecutor through which method channels reach the app.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
