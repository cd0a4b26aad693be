package com.fenvedex;

/**
 * Marks a model whose nodes the explorer's actions operate on.
 */
public interface ActionSource {
}
