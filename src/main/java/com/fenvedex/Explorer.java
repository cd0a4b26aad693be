/*
 * Command-line entry point that passes its arguments unchanged to SchemaExplorer.main.
 */
package com.fenvedex;

public
class Explorer {

    /// Interface Methods

    public static
    void main(String[] args) {
        SchemaExplorer.main(args);
    }

}
