/*
 * The app's dependency-injection vocabulary, over Koin: module { } declares Koin's factories
 * (factory<T> { get() }) and factoryWithParameters, whose parameters are read by position.
 */
package energy.chargee.core.di

import org.koin.core.definition.Definition
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

typealias Module = org.koin.core.module.Module

/** The receiver of module { }. */
class ModuleBuilder(@PublishedApi internal val module: Module) {
    inline fun <reified T> factory(noinline definition: Definition<T>) {
        module.factory(definition = definition)
    }

    /** A factory built from the parameters its caller passes, read with parameters.get<T>(index). */
    inline fun <reified T> factoryWithParameters(noinline definition: Scope.(ParametersHolder) -> T) =
        factory(definition)
}

fun module(declaration: ModuleBuilder.() -> Unit): Module =
    org.koin.dsl.module { ModuleBuilder(this).declaration() }
