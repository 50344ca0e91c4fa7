// Stand-in for ObjectBox's io.objectbox.Transaction (objectbox-java). The in-memory store serialises its work on the
// BoxStore lock instead, so no transaction object is made; the type is kept for the generated cursors' signatures.
package io.objectbox;

public final class Transaction {
    private Transaction() {
    }
}
