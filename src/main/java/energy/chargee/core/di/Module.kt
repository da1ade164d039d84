/*
 * The app's dependency-injection vocabulary, over Koin: module { } declares Koin's factories,
 * factory<T> { get() }, and factory { parameters -> }, whose parameters are read by position.
 */
package energy.chargee.core.di

import org.koin.dsl.ModuleDeclaration

typealias Module = org.koin.core.module.Module

fun module(declaration: ModuleDeclaration): Module = org.koin.dsl.module(moduleDeclaration = declaration)
