/*
 * Builds SyncRepository instances for Dagger from three providers: one for a TaskDao, one for a
 * Postgrest client and one for an AuthRepository. create stores the providers once. Each get call
 * asks every provider for a value and hands the three to newInstance, which calls the constructor.
 * newInstance is static, so a caller that already holds the three dependencies can build an
 * instance without any providers.
 */
package com.mirovel.data.remote.sync;

import com.mirovel.data.local.TaskDao;
import com.mirovel.data.remote.auth.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.postgrest.Postgrest;

public final class SyncRepository_Factory implements Factory<SyncRepository> {
  private final Provider<TaskDao> taskDaoProvider;

  private final Provider<Postgrest> postgrestProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private SyncRepository_Factory(Provider<TaskDao> taskDaoProvider,
      Provider<Postgrest> postgrestProvider, Provider<AuthRepository> authRepositoryProvider) {
    this.taskDaoProvider = taskDaoProvider;
    this.postgrestProvider = postgrestProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public SyncRepository get() {
    // Nothing is cached here, so whether instances are shared depends on each provider's own
    // scoping.
    return newInstance(taskDaoProvider.get(), postgrestProvider.get(), authRepositoryProvider.get());
  }

  public static SyncRepository_Factory create(Provider<TaskDao> taskDaoProvider,
      Provider<Postgrest> postgrestProvider, Provider<AuthRepository> authRepositoryProvider) {
    return new SyncRepository_Factory(taskDaoProvider, postgrestProvider, authRepositoryProvider);
  }

  public static SyncRepository newInstance(TaskDao taskDao, Postgrest postgrest,
      AuthRepository authRepository) {
    return new SyncRepository(taskDao, postgrest, authRepository);
  }
}
