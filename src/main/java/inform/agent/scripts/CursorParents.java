/*
 * Tracks the parent datasets a cursor may read from: one explicit parent given at construction and
 * any number of implicit parents keyed by dataset id. When asked about a dataset, select, getRow
 * and getSelectedDataset use the explicit or registered parent with the same id, otherwise the
 * dataset itself. selectDatasource runs a dataset's query lazily on first use.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.db.Row;
import inform.agent.replication.SelectableDataset;

public class CursorParents {
  public CursorParents(SelectableDataset explicit_parent) {
    this.explicitParent = explicit_parent;
  }

  public void add(SelectableDataset dataset)  throws InformException {
    // && binds tighter than ||, so this rejects an id equal to the explicit parent's id as well as
    // one already registered as implicit.
    if (explicitParent != null && dataset.getId() == explicitParent.getId() || implicitParents.get(dataset.getId()) != null)
      throw new InformException("Родительский источник встречается дважды");
    implicitParents.add(new Data(dataset));
  }


  public boolean hasExplicitParent() {
    return explicitParent != null;
  }

  /**
   * Выбираем родительский источник
   *
   * @return true, если выборка успешна, иначе false
   * @throws java.lang.Exception
   */
  public boolean selectParent() throws Exception {
    // With no explicit parent this returns false without selecting anything.
    return selectDatasource(explicitParent);
  }

  public Row getParentRow() throws InformException {
    // Null when there is no explicit parent or it has no current row.
    return explicitParent != null && explicitParent.isCurrentRowAvailable() ? explicitParent.getCurrentRow() : null;
  }

  /**
   * Выбираем источник.
   *
   * @return true, если выборка успешна, иначе false
   * @throws java.lang.Exception
   */
  public boolean select(SelectableDataset dataset) throws Exception {
    if (explicitParent != null && explicitParent.getId() == dataset.getId())
      return selectDatasource(explicitParent);

    final Data data = implicitParents.get(dataset.getId());
    return data != null ? selectDatasource(data.dataset) : selectDatasource(dataset);
  }

  public Row getRow(SelectableDataset dataset) throws InformException {
    if (explicitParent != null && explicitParent.getId() == dataset.getId())
      return explicitParent.getCurrentRow();

    final Data data = implicitParents.get(dataset.getId());
    return (data != null ? data.dataset : dataset).getCurrentRow();
  }

  public SelectableDataset getSelectedDataset(SelectableDataset dataset) throws Exception {
    {
      if (explicitParent != null && explicitParent.getId() == dataset.getId())
        return selectDatasource(explicitParent) ? explicitParent : null;

      final Data data = implicitParents.get(dataset.getId());
      // Returns the substituted or given dataset only if selection leaves a current row, otherwise
      // null.
      return data != null ? selectDatasource(data.dataset) ? data.dataset : null : selectDatasource(dataset) ? dataset : null;
    }
  }

  /**
   * При первой попытке выборки исходного источника данных,
   * пытаемся его выбрать. В случае успеха возвращаем true.
   * Последующие вызовы работаю подобно.
   *
   * @param dataset Источник данных
   * @return Если предок выбран, возвращаем true, иначе false.
   * @throws java.lang.Exception В случае возникновения ошибки.
   */
  private boolean selectDatasource(SelectableDataset dataset) throws Exception {
    // The first call executes the query and moves to its first row, returning whether that row
    // exists. Later calls only report whether a current row is still available, so the cursor
    // position is not moved here after the first call.
    if (dataset == null)
      return false;
    if (!dataset.isSelected()) {
      dataset.executeSelect();
      return dataset.next();
    } else
      return dataset.isCurrentRowAvailable();
  }

  final SelectableDataset explicitParent;
  static class Data implements IntegerHash.Entry {
    Data(SelectableDataset dataset) {
      this.dataset = dataset;
    }
    @Override
    public int key() {return dataset.getId();}
    final SelectableDataset dataset;
  }
  final IntegerHash<Data> implicitParents = new IntegerHash<Data>();
}
