package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends EventRecordBuilder<T, BuildResult> {
  private String name;

  public BaseBuilder(Owner owner) {
    super(owner);
  }

  /**
   * Sets the name.
   *
   * @param name the name to set
   * @return this builder for chaining further calls
   */
  public T setName(String name)
  {
    this.name = name;
    return self();
  }

  @Override
  public BuildResult build() {
    return new BuildResult(this);
  }

  static String nameOf(BaseBuilder builder) {
    return builder.name;
  }
}
