/*
 * Stand-in for the maker's Kotlin helpers (com.fenvolin.jalbelor.wdkot, not in the repo): marks a
 * page whose coroutines run on the main thread's scope.
 */
package com.fenvolin.jalbelor.wdkot.scope

interface MainScoped
