/*
 * Static factory returning a new, empty android.app.Person.Builder.
 */
package app.history;

import android.app.Person;

public abstract class PersonBuilders {
    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }
}
